/*
 * Shows a four-page swipeable onboarding guide with a page indicator, then hands off to
 * MainActivity. setupPages inflates the pages, binds the pager and the indicator, and reads the
 * login state from SessionManager to decide which buttons appear. Each button calls openMain with
 * its action code. openMain turns that code into an intent extra, switches to MainActivity and
 * finishes this screen.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.zenranor.blehunter.findthing.R;
import com.zenranor.blehunter.ui.widget.CirclePageIndicator;
import com.zenranor.blehunter.ui.widget.ViewPagerFixed;

import app.common.core.data.SessionManager;
import app.common.core.ui.adapter.ViewListAdapter;

import java.util.ArrayList;
import java.util.List;

public class GuidePageActivity extends BaseActivity{

    /**
     * Action codes passed to openMain. They are final fields initialised with constants, so they
     * can serve as switch case labels there.
     */
    public final int startAction = 10;
    public final int registerAction = 11;
    public final int loginAction = 12;

    /**
     * Returns the simple class name with one character appended, giving "GuidePageActivity3".
     * getKeySuffix builds its key the same way with a different character.
     */
    public static String getKeyPrefix() {
        return GuidePageActivity.class.getSimpleName() + '3';
    }

    public static String getKeySuffix() {
        return GuidePageActivity.class.getSimpleName() + '6';
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_page);
        this.setupPages();
    }

    /**
     * startAction matches no case, so MainActivity opens with no extra. registerAction and
     * loginAction each add one boolean extra. Calling finish after the switch removes the guide
     * from the back stack, so pressing back in MainActivity does not return here.
     */
    public void openMain(int action){
        Intent intent = new Intent(this, MainActivity.class);

        switch (action){
            case registerAction:
                intent.putExtra("show_register_activity", true);
                break;
            case loginAction:
                intent.putExtra("show_login_activity", true);
                break;
        }

        switchActivity(intent);
        finish();
    }

    public final void setupPages() {
        // 设置 ViewPager
        List<View> viewList = new ArrayList<View>();
        // Inflated without a parent. The order in which views are added here is the order of the
        // pages.
        viewList.add(LayoutInflater.from(this).inflate(R.layout.guide_content01, null));
        viewList.add(LayoutInflater.from(this).inflate(R.layout.guide_content02, null));
        viewList.add(LayoutInflater.from(this).inflate(R.layout.guide_content03, null));
        viewList.add(LayoutInflater.from(this).inflate(R.layout.guide_content04, null));
        ViewListAdapter adapter = new ViewListAdapter(viewList);
        ViewPagerFixed pager = (ViewPagerFixed) findViewById(R.id.contentPager);
        pager.setAdapter(adapter);

        // 设置页数
        CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.cpi_indicator);
        indicator.setViewPager(pager);

        SessionManager sm = SessionManager.getInstance();
        boolean result = sm.isLoggedIn();


        // 跳过
        Button startBtn = (Button)findViewById(R.id.bt_guide_start);
        // A logged-in user sees only the start button. Everyone else sees the register and login
        // buttons instead, so only one of the two groups is ever visible.
        startBtn.setVisibility(result ? View.VISIBLE : View.GONE);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMain(startAction);
            }
        });

        // 注册
        Button regBtn = (Button) findViewById(R.id.bt_guide_register);
        regBtn.setVisibility(result ? View.GONE : View.VISIBLE);
        regBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMain(registerAction);
            }
        });

        // 直接登陆
        Button loginBtn = (Button) findViewById(R.id.bt_guide_login);
        loginBtn.setVisibility(result ? View.GONE : View.VISIBLE);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMain(loginAction);
            }
        });
    }
}
