/*
 * Shows a swipeable set of introduction pages and then sends the user on to the main screen.
 * onCreate sets the layout and calls initPages, which inflates one view per layout resource from
 * UIBuildFlavorUtils.getGuideLayouts, hands them to a GuidePagerAdapter and links the pager to a
 * circle indicator. The start button goes straight to MainActivity when GeneralUtil reports the
 * required permissions. Otherwise it first opens PermissionGuideActivity with request code 100,
 * and onActivityResult continues to MainActivity when that request returns.
 */
package com.wellelio.nutapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.UIBuildFlavorUtils;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.GuidePagerAdapter;
import com.wellelio.nutapp.ui.common.widget.CirclePageIndicator;
import com.wellelio.nutapp.ui.common.widget.ViewPagerFixed;
import com.wellelio.nutapp.ui.settings.PermissionGuideActivity;
import com.wellelio.nutapp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.List;

public class GuidePageActivity extends BaseActivity {

    /**
     * Finishing right after the start removes this guide from the back stack, so back from
     * MainActivity does not return here.
     */
    public void startMainActivity() {
        Intent intent = new Intent(GuidePageActivity.this, MainActivity.class);
        startActivitySimple(intent);
        finish();
    }

    private void initPages() {
        List<View> views = new ArrayList<>();
        List<Integer> guideLayouts = UIBuildFlavorUtils.getGuideLayouts();
        // A null or empty list leaves the pager with zero pages, but the start button below is
        // still wired.
        if(guideLayouts != null && guideLayouts.size() > 0) {
            for (Integer layout : guideLayouts) {
                View guideItem = LayoutInflater.from(this).inflate(layout, null);
                views.add(guideItem);
            }
        }
        GuidePagerAdapter adapter = new GuidePagerAdapter(views);
        // The cast ties the contentPager element in the layout to ViewPagerFixed; any other view
        // type there throws ClassCastException.
        ViewPager viewPager = (ViewPagerFixed) findViewById(R.id.contentPager);
        viewPager.setAdapter(adapter);
        CirclePageIndicator indicator = findViewById(R.id.cpi_indicator);
        indicator.setViewPager(viewPager);

        Button startButton = findViewById(R.id.bt_guide_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!GeneralUtil.hasRequiredPermissions(GuidePageActivity.this)) {
                    Intent intent = new Intent(GuidePageActivity.this, PermissionGuideActivity.class);
                    startActivityForResultWithTransition(intent, 100);
                } else {
                    startMainActivity();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked, so the user moves on to MainActivity whatever result
        // PermissionGuideActivity returns.
        if(requestCode == 100) {
            startMainActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_page);
        initPages();
    }
}
