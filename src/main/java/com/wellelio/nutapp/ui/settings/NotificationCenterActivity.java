/*
 * The drawer's message entry: the user's notices, which the server serves as the web page
 * Config.noticesUrl with the signed-in user's access token appended. The page is shown in
 * JumpWebViewActivity's WebView under the messages title.
 */
package com.wellelio.nutapp.ui.settings;

import android.os.Bundle;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;

public class NotificationCenterActivity extends JumpWebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The address goes into the launching intent before JumpWebViewActivity reads it.
        User user = MyUserManager.getInstance().getUser();
        String accessToken = user != null && user.accessToken != null ? user.accessToken : "";
        getIntent().putExtra("URL", Config.noticesUrl + accessToken);
        super.onCreate(savedInstanceState);
        setActionBarTitleRes(R.string.home_menu_message);
    }
}
