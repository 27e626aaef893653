/*
 * Shows a fixed list of pairing guides in a RecyclerView and passes the user's choice back to the
 * activity that started this one. onCreate fills pairItems with loadItems before initRecyclerView
 * gives the same list to the adapter, so the list must be filled first. Choosing the last entry
 * returns at once with a "pair_type" extra. Any other entry opens PairGuideDetailActivity for a
 * result, and onActivityResult passes that result on unchanged and closes this screen. A tappable
 * footer is added only when RegionUtils reports the region as supported.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.entity.PairGuideItem;
import com.zenranor.blehunter.findthing.R;

import app.common.core.ui.adapter.recycler.BaseRecordAdapter;
import app.common.core.ui.adapter.recycler.RecordAdapter;
import app.common.core.ui.adapter.recycler.holder.CategoryViewHolder;
import app.common.core.ui.adapter.recycler.wrapper.FooterAdapter;
import app.common.core.ui.decoration.SpacingDecoration;
import app.common.core.util.ContextUtils;
import app.common.core.util.RegionUtils;

import java.util.ArrayList;

public class PairGuideListActivity extends BaseActivity {
    /**
     * Request code for PairGuideDetailActivity; onActivityResult forwards only results that carry
     * this code.
     */
    private static final int REQUEST_CODE = 100;
    /**
     * Filled by loadItems and read by position in the click listener, so its order must match the
     * order given to the adapter.
     */
    public ArrayList<PairGuideItem> pairItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_recyclerview);

        setTitleRes(R.string.home_add_bind);
        // Items are loaded before the adapter is built because the adapter receives pairItems when
        // it is constructed.
        loadItems();
        initRecyclerView();
    }

    /**
     * Appends six entries in display order. The first five carry a title, subtitle and image for
     * the detail screen; the fourth uses the second tip and description strings, while the others
     * use the first. The last entry has only an avatar and the localized "others" name, which the
     * click handler matches on.
     */
    public final void loadItems() {
        PairGuideItem focus = new PairGuideItem();
        focus.avatarResId = 2131231325;
        focus.name = "Nutale Focus";
        focus.title = getString(R.string.pair_guide_turn_on_tip1);
        focus.subtitle = getString(R.string.pair_guide_turn_on_desc1);
        focus.imageResId = 2131231321;
        pairItems.add(focus);

        PairGuideItem nut3 = new PairGuideItem();
        nut3.avatarResId = 2131231326;
        nut3.name = "Nut 3";
        nut3.title = getString(R.string.pair_guide_turn_on_tip1);
        nut3.subtitle = getString(R.string.pair_guide_turn_on_desc1);
        nut3.imageResId = 2131231368;
        pairItems.add(nut3);

        PairGuideItem nut2 = new PairGuideItem();
        nut2.avatarResId = 2131231327;
        nut2.name = "Nut 2";
        nut2.title = getString(R.string.pair_guide_turn_on_tip1);
        nut2.subtitle = getString(R.string.pair_guide_turn_on_desc1);
        nut2.imageResId = 2131231322;
        pairItems.add(nut2);

        PairGuideItem mini = new PairGuideItem();
        mini.avatarResId = 2131231328;
        mini.name = "Nut Mini";
        mini.title = getString(R.string.pair_guide_turn_on_tip2);
        mini.subtitle = getString(R.string.pair_guide_turn_on_desc2);
        mini.imageResId = 2131231323;
        pairItems.add(mini);

        PairGuideItem find = new PairGuideItem();
        find.avatarResId = 2131231329;
        find.name = "Nut find";
        find.title = getString(R.string.pair_guide_turn_on_tip1);
        find.subtitle = getString(R.string.pair_guide_turn_on_desc1);
        find.imageResId = 2131231324;
        pairItems.add(find);

        // Has no title, subtitle or image, because this entry never reaches openDetail.
        PairGuideItem others = new PairGuideItem();
        others.avatarResId = 2131231330;
        others.name = getString(R.string.global_text_others);
        pairItems.add(others);
    }

    public final void initRecyclerView() {
        RecyclerView rvList = (RecyclerView) findViewById(R.id.rv_list);
        rvList.setLayoutManager(new LinearLayoutManager(this));
        rvList.addItemDecoration(new SpacingDecoration(this));

        // Each row binds only the avatar and name; openDetail reads the title, subtitle and image
        // later.
        RecordAdapter adapter = new BaseRecordAdapter<PairGuideItem>(this, R.layout.item_list_pair_guide, pairItems) {
            @Override
            public void convert(CategoryViewHolder helper, PairGuideItem item, int position) {
                helper.setImageResource(R.id.civ_avatar, item.avatarResId);
                helper.setText(R.id.tv_pair_guide_name, item.name);
            }
        };
        adapter.setOnItemClickListener(new RecordAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                // Ignores positions that fall outside pairItems.
                if (pairItems == null || position < 0 || position >= pairItems.size()) {
                    return;
                }
                PairGuideItem item = pairItems.get(position);
                // The "others" entry is found by comparing its name with the same localized string
                // used in loadItems, so both must keep using one resource.
                if (getString(R.string.global_text_others).equals(item.name)) {
                    Intent intent = new Intent();
                    intent.putExtra("pair_type", item.name);
                    // Returns RESULT_OK with the entry's name as "pair_type" and leaves through
                    // onBackPressed instead of opening details.
                    PairGuideListActivity.this.setResult(RESULT_OK, intent);
                    onBackPressed();
                } else {
                    openDetail(item);
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                return false;
            }
        });
        if (RegionUtils.isRegionSupported(this)) {
            FooterAdapter footerAdapter = new FooterAdapter<>(adapter);
            // Inflating with a null parent drops the root layout parameters from the XML, so width
            // and height are set in code to fill the row width.
            View footerView = View.inflate(this, R.layout.view_pair_guide_footer, null);
            if (footerView instanceof FrameLayout) {
                FrameLayout footerLayout = (FrameLayout) footerView;
                footerLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                footerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If the region URL is empty, a tap on the footer does nothing.
                        String url = RegionUtils.getRegionUrl(PairGuideListActivity.this);
                        if (!TextUtils.isEmpty(url)) {
                            ContextUtils.openUrl(PairGuideListActivity.this, url);
                        }
                    }
                });
            }
            footerAdapter.addFooterView(footerView);
            rvList.setAdapter(footerAdapter);
        } else {
            rvList.setAdapter(adapter);
        }
    }

    /**
     * Passes the entry's title, subtitle and image resource id as extras and waits for a result
     * under REQUEST_CODE.
     */
    public final void openDetail(PairGuideItem item) {
        Intent detail = new Intent(this, PairGuideDetailActivity.class);
        detail.putExtra("title", item.title);
        detail.putExtra("subtitle", item.subtitle);
        detail.putExtra("image_res_id", item.imageResId);
        openActivityForResult(detail, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            // Whatever the detail screen returns, including a cancel code and null data, is passed
            // back to this activity's caller before it closes.
            setResult(resultCode, data);
            finish();
        }
    }
}
