/*
 * Shows the beginner-guide tips as swipeable pages with a circle page indicator. setupPager first
 * binds an adapter with no tips, so the indicator has a pager to follow. loadTips then installs a
 * new adapter built from the "tips" parcelable list in the intent. Each page is inflated in
 * instantiateItem with an icon, a title and a subtitle. The icon is the tip's default or alternate
 * image, depending on ContextUtils.usesDefaultImages.
 */
package com.zenranor.blehunter.ui;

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
import com.zenranor.blehunter.ui.widget.CirclePageIndicator;
import com.zenranor.blehunter.ui.widget.ViewPagerFixed;

import app.shared.core.util.ContextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 新手指南明细
 */
public class BeginnerGuideDetailActivity extends BaseActivity {
    public ViewPagerFixed pager;
    public TipPagerAdapter pagerAdapter;
    public List<BeginnerGuideTip> tips = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beginner_guide_detail);
        setTitleResource(R.string.beginner_guide_title);
        setupPager();
        if (getIntent() != null) {
            loadTips(getIntent().getParcelableArrayListExtra("tips"));
        }
    }

    public final void setupPager() {
        pager = findViewById(R.id.lvp_banner);
        CirclePageIndicator indicator = findViewById(R.id.cpi_indicator);
        // A null list makes getCount return 0, so no pages are built until loadTips runs.
        pagerAdapter = new TipPagerAdapter(this, null);
        pager.setAdapter(pagerAdapter);
        indicator.setViewPager(pager);
    }

    /**
     * Null or empty input is ignored and the current pages stay. Otherwise the stored tips and
     * pager views are cleared, and a fresh adapter is set. That adapter holds the argument list,
     * not this.tips.
     */
    public final void loadTips(List<BeginnerGuideTip> tips) {
        if (tips != null && !tips.isEmpty()) {
            if (pagerAdapter != null) {
                this.tips.clear();
                pager.removeAllViews();
            }
            if (this.tips == null) this.tips = new ArrayList<>();
            this.tips.addAll(tips);
            pagerAdapter = new TipPagerAdapter(this, tips);
            pager.setAdapter(pagerAdapter);
        }
    }

    public class TipPagerAdapter extends PagerAdapter {
        public LayoutInflater inflater;
        public List<BeginnerGuideTip> tips;

        public TipPagerAdapter(Context context, List<BeginnerGuideTip> tips) {
            this.inflater = LayoutInflater.from(context);
            this.tips = tips;
        }

        @Override
        public int getCount() {
            return tips == null ? 0 : tips.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page view is its own key: instantiateItem returns the view and destroyItem
            // removes that same view.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = inflater.inflate(R.layout.item_beginner_guide_tip, container, false);
            ImageView icon = v.findViewById(R.id.iv_beginner_guide_tip);
            TextView title = v.findViewById(R.id.tv_beginner_guide_tip_title);
            TextView subtitle = v.findViewById(R.id.tv_beginner_guide_tip_subtitle);
            // The page is added to the container only when tips exist; position stays below
            // getCount, so get is in range.
            if (tips != null && !tips.isEmpty()) {
                BeginnerGuideTip tip = tips.get(position);
                icon.setImageResource(ContextUtils.usesDefaultImages(BeginnerGuideDetailActivity.this) ? tip.defaultImageRes : tip.alternateImageRes);
                title.setText(tip.title);
                subtitle.setText(tip.subtitle);
                container.addView(v);
            }
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
