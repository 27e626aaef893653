/*
 * Shows a guide in a swipeable pager, in the same way as BeginnerGuideActivity, but the pages come
 * from the "tips" parcelable list in the launching intent instead of being built here. onCreate
 * attaches an empty adapter so the indicator can bind, then hands the intent's list to
 * showGuideTips. That method skips null or empty input and otherwise swaps in a new adapter. Each
 * page shows the tip's title and description and the image that matches the locale.
 */
package com.wellelio.nutapp.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.BeginnerGuideTip;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.widget.CirclePageIndicator;
import com.wellelio.nutapp.ui.common.widget.ViewPagerFixed;
import com.wellelio.nutapp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.List;

public class BeginnerGuideDetailActivity extends BaseActivity {
    public ViewPagerFixed viewPager;
    public BeginnerGuideDetailTipAdapter adapter;
    public List<BeginnerGuideTip> tips = new ArrayList<>();

    public final void initViewPager() {
        viewPager = findViewById(R.id.lvp_banner);
        CirclePageIndicator indicator = findViewById(R.id.cpi_indicator);
        adapter = new BeginnerGuideDetailTipAdapter(this, null);
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
    }

    /**
     * Clears the stored copy and the pager's views before refilling, so repeated calls do not
     * stack pages; the new adapter is built from the argument list.
     */
    public final void showGuideTips(List<BeginnerGuideTip> tips) {
        if (tips == null || tips.isEmpty()) {
            return;
        }
        if (adapter != null) {
            this.tips.clear();
            viewPager.removeAllViews();
        }
        if (this.tips == null) {
            this.tips = new ArrayList<>();
        }
        this.tips.addAll(tips);
        adapter = new BeginnerGuideDetailTipAdapter(this, tips);
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beginner_guide_detail);
        setActionBarTitleRes(R.string.beginner_guide_title);
        initViewPager();
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra yields null, which showGuideTips ignores, leaving an empty pager.
            List<BeginnerGuideTip> tipList = intent.getParcelableArrayListExtra("tips");
            showGuideTips(tipList);
        }

    }

    public class BeginnerGuideDetailTipAdapter extends PagerAdapter {
        public LayoutInflater inflater;
        public List<BeginnerGuideTip> tips;

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Stays at zero until a non-empty list is supplied.
            return tips == null ? 0 : tips.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View pagerView = inflater.inflate(R.layout.item_beginner_guide_tip, container, false);
            final ImageView imageView = pagerView.findViewById(R.id.iv_beginner_guide_tip);
            final TextView titleView = pagerView.findViewById(R.id.tv_beginner_guide_tip_title);
            final TextView descView = pagerView.findViewById(R.id.tv_beginner_guide_tip_subtitle);
            // An empty adapter returns the page unattached, matching a count of zero.
            if (tips == null || tips.isEmpty()) {
                return pagerView;
            }
            BeginnerGuideTip tip = tips.get(position);
            // Chooses imageRes for a Chinese locale and imageResEn otherwise, checked when each
            // page is created.
            imageView.setImageResource(GeneralUtil.isChineseLocale(BeginnerGuideDetailActivity.this) ? tip.imageRes : tip.imageResEn);
            titleView.setText(tip.title);
            descView.setText(tip.desc);
            container.addView(pagerView);
            return pagerView;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        public BeginnerGuideDetailTipAdapter(Context context, List<BeginnerGuideTip> tips) {
            this.inflater = LayoutInflater.from(context);
            this.tips = tips;
        }
    }
}
