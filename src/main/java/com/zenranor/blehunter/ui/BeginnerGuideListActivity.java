/*
 * Builds a fixed list of beginner-guide sections, each holding a picture, a title, a subtitle and
 * a list of tips, and shows them in a RecyclerView below a header view. onCreate fills the shared
 * guides list first and only then builds the adapter around it; both the row binder and the click
 * listener read that same list. Tapping a section with tips opens BeginnerGuideDetailActivity with
 * those tips, while the tipless help-center section opens HelpCenterActivity instead.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.entity.BeginnerGuideTip;
import com.zenranor.blehunter.findthing.R;

import shared.core.app.ui.decoration.ListItemDecoration;
import shared.core.app.ui.list.adapter.BaseRecordAdapter;
import shared.core.app.ui.list.adapter.RecordAdapter;
import shared.core.app.ui.list.adapter.holder.CategoryViewHolder;
import shared.core.app.ui.list.adapter.wrapper.HeaderWrapperAdapter;
import shared.core.app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BeginnerGuideListActivity extends BaseActivity {

    /**
     * Filled by loadGuides and handed to the adapter in setupList; the click listener also indexes
     * into it, so row positions (minus the header) must line up with its order.
     */
    public List<GuideSection> guides = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);
        setTitleText(R.string.beginner_guide_title);

        // Must run before setupList so the list already holds every section when the adapter is
        // built around it.
        loadGuides();
        setupList();
    }

    /**
     * Appends sections in display order and never clears the list first, so calling it a second
     * time would show every section twice.
     */
    public final void loadGuides() {
        if (guides == null) {
            guides = new ArrayList<>();
        }

        // First section: three tips, built field by field from string resources.
        GuideSection section1 = new GuideSection();
        section1.imageRes = R.drawable.img_guideline_list1;
        section1.title = getString(R.string.beginner_guide_one_title);
        section1.subtitle = getString(R.string.beginner_guide_one_desc);
        section1.tips = new ArrayList<>();

        BeginnerGuideTip item1 = new BeginnerGuideTip();
        item1.leftImage = 2131231368;
        item1.rightImage = 2131231368;
        item1.title = getString(R.string.beginner_guide_one_tip1_title);
        item1.description = getString(R.string.beginner_guide_one_tip1_desc);
        section1.tips.add(item1);

        BeginnerGuideTip item2 = new BeginnerGuideTip();
        item2.leftImage = 2131231369;
        item2.rightImage = 2131231369;
        item2.title = getString(R.string.beginner_guide_one_tip2_title);
        item2.description = getString(R.string.beginner_guide_one_tip2_desc);
        section1.tips.add(item2);

        BeginnerGuideTip item3 = new BeginnerGuideTip();
        item3.leftImage = 2131231370;
        item3.rightImage = 2131231371;
        item3.title = getString(R.string.beginner_guide_one_tip3_title);
        item3.description = getString(R.string.beginner_guide_one_tip3_desc);
        section1.tips.add(item3);
        guides.add(section1);

        // Second section: seven tips, so its row shows a count of 7.
        GuideSection section2 = new GuideSection();
        section2.imageRes = R.drawable.img_guideline_list2;
        section2.title= getString(R.string.beginner_guide_two_title);
        section2.subtitle = getString(R.string.beginner_guide_two_desc);
        section2.tips = new ArrayList<>();

        BeginnerGuideTip item4 = new BeginnerGuideTip();
        item4.leftImage = 2131231376;
        item4.rightImage = 2131231377;
        item4.title = getString(R.string.beginner_guide_two_tip1_title);
        item4.description = getString(R.string.beginner_guide_two_tip1_desc);
        section2.tips.add(item4);

        BeginnerGuideTip item5 = new BeginnerGuideTip();
        item5.leftImage = 2131231378;
        item5.rightImage = 2131231379;
        item5.title = getString(R.string.beginner_guide_two_tip2_title);
        item5.description = getString(R.string.beginner_guide_two_tip2_desc);
        section2.tips.add(item5);

        BeginnerGuideTip item6 = new BeginnerGuideTip();
        item6.leftImage = 2131231380;
        item6.rightImage = 2131231381;
        item6.title = getString(R.string.beginner_guide_two_tip3_title);
        item6.description = getString(R.string.beginner_guide_two_tip3_desc);
        section2.tips.add(item6);

        BeginnerGuideTip item7 = new BeginnerGuideTip();
        item7.leftImage = 2131231382;
        item7.rightImage = 2131231383;
        item7.title = getString(R.string.beginner_guide_two_tip4_title);
        item7.description = getString(R.string.beginner_guide_two_tip4_desc);
        section2.tips.add(item7);

        BeginnerGuideTip item8 = new BeginnerGuideTip();
        item8.leftImage = 2131231384;
        item8.rightImage = 2131231385;
        item8.title = getString(R.string.beginner_guide_two_tip5_title);
        item8.description = getString(R.string.beginner_guide_two_tip5_desc);
        section2.tips.add(item8);

        BeginnerGuideTip item9 = new BeginnerGuideTip();
        item9.leftImage = 2131231386;
        item9.rightImage = 2131231387;
        item9.title = getString(R.string.beginner_guide_two_tip6_title);
        item9.description = getString(R.string.beginner_guide_two_tip6_desc);
        section2.tips.add(item9);

        BeginnerGuideTip item10 = new BeginnerGuideTip();
        item10.leftImage = 2131231388;
        item10.rightImage = 2131231389;
        item10.title = getString(R.string.beginner_guide_two_tip7_title);
        item10.description = getString(R.string.beginner_guide_two_tip7_desc);
        section2.tips.add(item10);
        guides.add(section2);

        // Third section: three tips.
        GuideSection section3 = new GuideSection();
        section3.imageRes = R.drawable.img_guideline_list3;
        section3.title = getString(R.string.beginner_guide_three_title);
        section3.subtitle = getString(R.string.beginner_guide_three_desc);
        section3.tips = new ArrayList<>();

        BeginnerGuideTip item11 = new BeginnerGuideTip();
        item11.leftImage = 2131231390;
        item11.rightImage = 2131231391;
        item11.title = getString(R.string.beginner_guide_three_tip1_title);
        item11.description = getString(R.string.beginner_guide_three_tip1_desc);
        section3.tips.add(item11);

        BeginnerGuideTip item12 = new BeginnerGuideTip();
        item12.leftImage = 2131231392;
        item12.rightImage = 2131231393;
        item12.title = getString(R.string.beginner_guide_three_tip2_title);
        item12.description = getString(R.string.beginner_guide_three_tip2_desc);
        section3.tips.add(item12);

        BeginnerGuideTip item13 = new BeginnerGuideTip();
        item13.leftImage = 2131231394;
        item13.rightImage = 2131231395;
        item13.title = getString(R.string.beginner_guide_three_tip3_title);
        item13.description = getString(R.string.beginner_guide_three_tip3_desc);
        section3.tips.add(item13);
        guides.add(section3);

        // The fourth section is added only when AppUtils.isHelpCenterAvailable returns true; its
        // tips list is left empty on purpose, which both the binder and the click listener use to
        // recognise it.
        if (AppUtils.isHelpCenterAvailable(this)) {
            GuideSection section4 = new GuideSection();
            section4.imageRes = R.drawable.img_guideline_list4;
            section4.title = getString(R.string.beginner_guide_four_title);
            section4.subtitle = getString(R.string.beginner_guide_four_desc);
            section4.tips = new ArrayList<>();
            guides.add(section4);
        }
    }

    public final void setupList() {
        RecyclerView listView = findViewById(R.id.rv_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.addItemDecoration(new ListItemDecoration(this));

        // Rows are bound from the same guides list reference; a null entry leaves the recycled
        // row's views as they were.
        RecordAdapter listAdapter = new BaseRecordAdapter<GuideSection>(this, R.layout.item_list_beginner_guide, guides) {
            @Override
            public void bindItem(CategoryViewHolder holder, GuideSection section, int position) {
               if (section != null) {
                   holder.setImageResource(R.id.iv_beginner_guide_type, section.imageRes);
                   holder.setText(R.id.tv_beginner_guide_title, section.title);
                   holder.setText(R.id.tv_beginner_guide_subtitle, section.subtitle);

                   // The help-center section has no local tips, so it shows a fixed count
                   int tipsCount = 0;
                   // Count rules: non-empty tips give their size (section two gives 7); empty tips
                   // with the help-center title give the fixed value; any other empty section
                   // shows 0.
                   if (section.tips != null && section.tips.size() > 0) {
                       tipsCount = section.tips.size();
                   } else if (section.title.equals(BeginnerGuideListActivity.this.getString(R.string.beginner_guide_four_title))) {
                       tipsCount = 17;
                   }

                   // Number and suffix are joined with no separator, e.g. 3 followed directly by
                   // the beginner_guide_tip_count string, using the default locale's digits.
                   String tipCount = String.format(Locale.getDefault(), "%d%s", tipsCount, BeginnerGuideListActivity.this.getString(R.string.beginner_guide_tip_count));
                   holder.setText(R.id.tv_beginner_guide_tips_count, tipCount);
               }
            }
        };

        // Clicks arrive with adapter positions that include the header row.
        listAdapter.setOnItemClickListener(new RecordAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                // Position 0 is taken by the header view
                if (guides != null && position -1 < guides.size()) {
                    // Position 1 (the first row under the header) maps to guides index 0, the
                    // first section.
                    final GuideSection section = guides.get(position - 1);
                    // Sections with tips go to the detail screen; the tips travel under the "tips"
                    // extra, which putParcelableArrayListExtra only accepts because tips is an
                    // ArrayList of a Parcelable type.
                    if (section != null && section.tips != null && section.tips.size() > 0) {
                        Intent intent = new Intent(BeginnerGuideListActivity.this, BeginnerGuideDetailActivity.class);
                        intent.putParcelableArrayListExtra("tips", section.tips);
                        openActivity(intent);
                    } else if (section != null && section.title.equals(getString(R.string.beginner_guide_four_title))) {
                        // Reached only for an empty-tip section whose title equals the localized
                        // help-center title, so the match depends on that string resource staying
                        // unique among section titles.
                        Intent intent = new Intent(BeginnerGuideListActivity.this, HelpCenterActivity.class);
                        openActivity(intent);
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                // Returning false leaves long presses unconsumed, so they have no effect here.
                return false;
            }
        });

        // Wrapping puts the header at position 0 and shifts every section row down by one, which
        // is why the click listener subtracts one.
        HeaderWrapperAdapter headerAdapter = new HeaderWrapperAdapter(listAdapter);
        View headerView =View.inflate(this, R.layout.view_beginner_guide_header, null);
        // Inflating with a null parent gives the root no layout params, so a FrameLayout root is
        // given full width and content height here; any other root type is added as inflated.
        if (headerView instanceof FrameLayout) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            ((FrameLayout)headerView).setLayoutParams(params);
        }
        headerAdapter.addHeaderView(headerView);

        // The RecyclerView gets the wrapper, not listAdapter, so the header is drawn as part of
        // the list.
        listView.setAdapter(headerAdapter);
    }

    /**
     * Non-static inner class, so every instance keeps a reference to the activity; tips is
     * declared as ArrayList rather than List so it can be passed straight to
     * putParcelableArrayListExtra.
     */
    public class GuideSection {

        public int imageRes;
        public String title;
        public String subtitle;
        public ArrayList<BeginnerGuideTip> tips;
    }
}
