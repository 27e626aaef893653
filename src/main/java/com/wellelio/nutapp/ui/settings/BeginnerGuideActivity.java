/*
 * Shows a fixed four-page beginner guide in a swipeable pager with a circle indicator. onCreate
 * first sets up the pager with an empty adapter so the indicator can attach. It then builds the
 * tips with createGuideTips and passes them to showGuideTips, which copies them into the tips
 * field and swaps in a new adapter. The inner adapter inflates one page per tip and picks the
 * Chinese or English image by the locale at the moment each page is created.
 */
package com.wellelio.nutapp.ui.settings;

import android.content.Context;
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

public class BeginnerGuideActivity extends BaseActivity {
    public ViewPagerFixed viewPager;
    public BeginnerGuideTipAdapter adapter;
    /**
     * Holds a copy of the tips currently shown; it is cleared and refilled on each showGuideTips
     * call.
     */
    public List<BeginnerGuideTip> tips = new ArrayList<>();

    /**
     * Builds the pages in display order, each with a Chinese and an English image resource plus
     * localized title and description strings; the numbers in the variable names do not match the
     * page order.
     */
    public final List<BeginnerGuideTip> createGuideTips() {
        List<BeginnerGuideTip> tips = new ArrayList<>();
        BeginnerGuideTip tip2 = new BeginnerGuideTip();
        tip2.imageRes = R.drawable.img_guideline1;
        tip2.imageResEn = R.drawable.img_guideline1_en;
        tip2.title = getString(R.string.beginner_guide_one_tip2_title);
        tip2.desc = getString(R.string.beginner_guide_one_tip2_desc);
        tips.add(tip2);

        BeginnerGuideTip tip5 = new BeginnerGuideTip();
        tip5.imageRes = R.drawable.img_guideline2;
        tip5.imageResEn = R.drawable.img_guideline2_en;
        tip5.title = getString(R.string.beginner_guide_two_tip1_title);
        tip5.desc = getString(R.string.beginner_guide_two_tip1_desc);

        tips.add(tip5);

        BeginnerGuideTip tip6 = new BeginnerGuideTip();
        tip6.imageRes = R.drawable.img_guideline3;
        tip6.imageResEn = R.drawable.img_guideline3_en;
        tip6.title = getString(R.string.beginner_guide_two_tip5_title);
        tip6.desc =getString(R.string.beginner_guide_two_tip5_desc);
        tips.add(tip6);

        final BeginnerGuideTip tip7 = new BeginnerGuideTip();
        tip7.title = getString(R.string.beginner_guide_two_tip7_title);
        tip7.desc = getString(R.string.beginner_guide_two_tip7_desc);
        tip7.imageRes = R.drawable.img_guideline4;
        tip7.imageResEn = R.drawable.img_guideline4_en;
        tips.add(tip7);

        return tips;
    }

    /**
     * Attaches an adapter with no tips (count 0) so the indicator has a pager to bind to before
     * the real data arrives.
     */
    public final void initViewPager() {
        viewPager = findViewById(R.id.lvp_banner);
        CirclePageIndicator indicator = findViewById(R.id.cpi_indicator);
        adapter = new BeginnerGuideTipAdapter(this, null);
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
    }

    /**
     * Ignores null or empty input and leaves the current pages in place. Otherwise it clears the
     * stored list and the pager's child views, refills the list, and sets a fresh adapter built
     * from the argument list.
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
        adapter = new BeginnerGuideTipAdapter(this, tips);
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beginner_guide_detail);
        setActionBarTitleRes(R.string.beginner_guide_title);
        initViewPager();
        showGuideTips(createGuideTips());
    }

    public class BeginnerGuideTipAdapter extends PagerAdapter {
        public LayoutInflater inflater;
        public List<BeginnerGuideTip> tips;

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added; object is always that view.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Reports zero pages when the adapter was built with no list, as initViewPager does.
            return tips == null ? 0 : tips.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The page is inflated without attaching it, so it is added to the container only when
            // a tip exists.
            View pagerView = inflater.inflate(R.layout.item_beginner_guide_tip, container, false);
            final ImageView imageView = pagerView.findViewById(R.id.iv_beginner_guide_tip);
            final TextView titleView = pagerView.findViewById(R.id.tv_beginner_guide_tip_title);
            final TextView descView = pagerView.findViewById(R.id.tv_beginner_guide_tip_subtitle);
            // With no tips, the page is returned without being added; getCount is zero then, so
            // the pager should not ask for pages.
            if (tips == null || tips.isEmpty()) {
                return pagerView;
            }
            BeginnerGuideTip tip = tips.get(position);
            // The locale is checked for each page, so pages created after a locale change use the
            // other image set.
            imageView.setImageResource(GeneralUtil.isChineseLocale(BeginnerGuideActivity.this) ? tip.imageRes : tip.imageResEn);
            titleView.setText(tip.title);
            descView.setText(tip.desc);
            container.addView(pagerView);
            return pagerView;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Pages are identified by the view itself, which is the object instantiateItem
            // returns.
            return view == object;
        }

        public BeginnerGuideTipAdapter(Context context, List<BeginnerGuideTip> tips) {
            this.inflater = LayoutInflater.from(context);
            this.tips = tips;
        }
    }
}
