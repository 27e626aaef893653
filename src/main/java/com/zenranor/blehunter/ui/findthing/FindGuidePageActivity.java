/*
 * Presents a three-page introductory pager with a dot indicator and buttons that lead into
 * MainActivity. Which buttons show depends on whether AccountManager reports a logged-in account:
 * a start button if so, register and login buttons if not. Each button passes its action code to
 * openMainActivity. That method adds the matching boolean extra, launches the main screen and
 * finishes this activity.
 */
package com.zenranor.blehunter.ui.findthing;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.zenranor.blehunter.findthing.R;
import com.zenranor.blehunter.ui.BaseActivity;
import com.zenranor.blehunter.ui.MainActivity;
import com.zenranor.blehunter.ui.widget.CirclePageIndicator;
import com.zenranor.blehunter.ui.widget.ViewPagerFixed;

import lib.app.core.account.AccountManager;
import lib.app.core.ui.adapter.ViewListAdapter;

import java.util.ArrayList;
import java.util.List;

public class FindGuidePageActivity extends BaseActivity{

    /**
     * The three action codes only need to differ from each other. Being final int fields with
     * constant initializers lets them serve as case labels in openMainActivity.
     */
    public final int startAction = 10;
    public final int registerAction = 11;
    public final int loginAction = 12;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_page);
        initViews();
    }

    /**
     * startAction matches no case, so MainActivity opens with no extra. registerAction sets
     * show_register_activity to true, and loginAction sets show_login_activity to true.
     */
    public void openMainActivity(int action){
        Intent intent = new Intent(FindGuidePageActivity.this, MainActivity.class);
        switch (action){
            case registerAction:
                intent.putExtra("show_register_activity",true);
                break;

            case loginAction:
                intent.putExtra("show_login_activity",true);
                break;
        }
        launchActivity(intent);
        // Finishing removes the guide from the back stack, so leaving MainActivity does not return
        // to it.
        finish();
    }

    public final void initViews(){
        List<View> viewList = new ArrayList<View>();
        // Each page is inflated with no parent, so the layout parameters on its XML root are not
        // resolved against the pager.
        View view1 = LayoutInflater.from(this).inflate(R.layout.find_guide_content01, null);
        viewList.add(view1);
        View view2 = LayoutInflater.from(this).inflate(R.layout.find_guide_content02, null);
        viewList.add(view2);
        View view3 = LayoutInflater.from(this).inflate(R.layout.find_guide_content03, null);
        viewList.add(view3);
        ViewListAdapter adapter = new ViewListAdapter(viewList);
        ViewPagerFixed viewPager = findViewById(R.id.contentPager);
        viewPager.setAdapter(adapter);
        final CirclePageIndicator indicator = findViewById(R.id.cpi_indicator);
        indicator.setViewPager(viewPager);
        // Login state is read once, when the views are set up, and the button visibility does not
        // follow later changes while the guide is shown.
        boolean hasLog = AccountManager.getInstance().isLoggedIn();
        Button btStart = findViewById(R.id.bt_guide_start);
        // hasLog shows exactly one group of buttons: the start button when logged in, and the
        // register and login buttons otherwise.
        btStart.setVisibility(hasLog ? View.VISIBLE : View.GONE);
        btStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainActivity(startAction);
            }
        });
        Button btRegister = findViewById(R.id.bt_guide_register);
        btRegister.setVisibility(hasLog ? View.GONE : View.VISIBLE);
        btRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainActivity(registerAction);
            }
        });
        Button btLogin = (Button)findViewById(R.id.bt_guide_login);
        btLogin.setVisibility(hasLog ? View.GONE : View.VISIBLE);
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainActivity(loginAction);
            }
        });
    }

}
