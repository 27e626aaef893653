/*
 * Shows a swipeable beginner guide of four tips in a pager with a dot indicator, where each tip is
 * an image with a title and a subtitle. onCreate sets the layout and title bar. initViews then
 * attaches an empty adapter so the indicator can bind to the pager. After that, showTips swaps in
 * an adapter that holds the tips built by buildTips. The adapter inflates one page per tip and
 * picks the landscape or portrait image from the orientation at the moment the page is created.
 */
package com.zenranor.blehunter.ui.findthing;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.zenranor.blehunter.entity.BeginnerGuideTip;
import com.zenranor.blehunter.findthing.R;
import com.zenranor.blehunter.ui.BaseActivity;
import com.zenranor.blehunter.ui.widget.CirclePageIndicator;
import com.zenranor.blehunter.ui.widget.ViewPagerFixed;

import lib.app.core.util.ContextUtils;

import java.util.ArrayList;
import java.util.List;

public class FindBeginnerGuideActivity extends BaseActivity {

    public ViewPagerFixed bannerPager;
    public BeginnerGuideAdapter adapter;

    /** 引导提示 */
    public List<BeginnerGuideTip> tips = new ArrayList<>();

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_beginner_guide_detail);
        initTitleBar(R.string.beginner_guide_title);
        // initViews must run before showTips, because showTips reads the bannerPager and adapter
        // fields that initViews assigns.
        initViews();
        showTips(buildTips());
    }

    /**
     * Builds the tips in display order. Each one pairs a landscape and a portrait drawable with
     * title and description strings resolved through getString when this method runs.
     */
    public final List<BeginnerGuideTip> buildTips() {
        List<BeginnerGuideTip> tips = new ArrayList<>();
        BeginnerGuideTip step2Tip = new BeginnerGuideTip();
        step2Tip.landscape = R.drawable.beginner_guide_one_tip2_2_landscape;
        step2Tip.portrait = R.drawable.beginner_guide_one_tip2_2;
        step2Tip.title = getString(R.string.beginner_guide_one_tip2_title);
        step2Tip.subtitle = getString(R.string.beginner_guide_one_tip2_desc);
        tips.add(step2Tip);
        BeginnerGuideTip step3Tip = new BeginnerGuideTip();
        step3Tip.landscape = R.drawable.beginner_guide_two_tip1_3_landscape;
        step3Tip.portrait = R.drawable.beginner_guide_two_tip1_3;
        step3Tip.title = getString(R.string.beginner_guide_two_tip1_title);
        step3Tip.subtitle = getString(R.string.beginner_guide_two_tip1_desc);
        tips.add(step3Tip);
        BeginnerGuideTip step4Tip = new BeginnerGuideTip();
        step4Tip.landscape = R.drawable.beginner_guide_two_tip5_4_landscape;
        step4Tip.portrait = R.drawable.beginner_guide_two_tip5_4;
        step4Tip.title = getString(R.string.beginner_guide_two_tip5_title);
        step4Tip.subtitle = getString(R.string.beginner_guide_two_tip5_desc);
        tips.add(step4Tip);
        BeginnerGuideTip step5Tip = new BeginnerGuideTip();
        step5Tip.landscape = R.drawable.beginner_guide_two_tip7_5_landscape;
        step5Tip.portrait = R.drawable.beginner_guide_two_tip7_5;
        step5Tip.title = getString(R.string.beginner_guide_two_tip7_title);
        step5Tip.subtitle = getString(R.string.beginner_guide_two_tip7_desc);
        tips.add(step5Tip);

        return tips;
    }

    public final void initViews() {
        bannerPager = findViewById(R.id.lvp_banner);
        // 界面指示指针
        CirclePageIndicator indicator = findViewById(R.id.cpi_indicator);
        // banner
        adapter = new BeginnerGuideAdapter(this, null);
        // The adapter starts with null data, so getCount returns 0 and the pager shows no pages
        // until showTips replaces the adapter.
        bannerPager.setAdapter(adapter);
        // The indicator is bound to this pager instance, and showTips later changes only the
        // pager's adapter, not the pager itself.
        indicator.setViewPager(bannerPager);
    }

    public final void showTips(List<BeginnerGuideTip> data) {
        // Null or empty input returns early and leaves the current pages as they are.
        if (data == null || data.isEmpty()) {
            return;
        }
        // A non-null adapter means pages may already be shown, so the old tip list and the pager's
        // child views are dropped before the new set goes in.
        if (adapter != null) {
            tips.clear();
            bannerPager.removeAllViews();
        }
        if (tips == null) {
            tips = new ArrayList<>();
        }
        tips.addAll(data);
        // The new adapter is built over the given list rather than the tips field, so both hold
        // the same entries but are separate lists.
        adapter = new BeginnerGuideAdapter(this, data);
        bannerPager.setAdapter(adapter);
    }

    // Banner 数据适配器
    public class BeginnerGuideAdapter extends PagerAdapter {
        public LayoutInflater inflater;
        /**
         * May be null, in which case getCount reports no pages.
         */
        public List<BeginnerGuideTip> tips;

        public BeginnerGuideAdapter(Context context, List<BeginnerGuideTip> data) {
            inflater = LayoutInflater.from(context);
            tips = data;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes a page the pager no longer keeps, undoing the addView done in
            // instantiateItem.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return null == tips ? 0 : tips.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough to match a page to its key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.item_beginner_guide_tip, container, false);
            // xml view
            ImageView ivTip = view.findViewById(R.id.iv_beginner_guide_tip);
            TextView tvTipTitle = view.findViewById(R.id.tv_beginner_guide_tip_title);
            TextView tvTipSubtitle = view.findViewById(R.id.tv_beginner_guide_tip_subtitle);
            // data
            if (tips == null || tips.isEmpty()) return view;
            BeginnerGuideTip tipData = tips.get(position);
            // bind data
            ivTip.setImageResource(ContextUtils.isLandscape(FindBeginnerGuideActivity.this) ? tipData.landscape : tipData.portrait);
            tvTipTitle.setText(tipData.title);
            tvTipSubtitle.setText(tipData.subtitle);
            // The page view must be added to the container here, because destroyItem removes it
            // from there later.
            container.addView(view);
            return view;
        }
    }

}
