/*
 * Stand-in for com.facebook.login.LoginManager (the served facebook-login lacks it as the app uses
 * it, and no Facebook sign-in runs here): logOut ends the Facebook session, of which there is
 * none on this host.
 */
package com.facebook.login;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
    }
}
