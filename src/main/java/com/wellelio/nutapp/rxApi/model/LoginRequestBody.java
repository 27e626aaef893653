/*
 * Sign-in credentials for one provider: "mobile" and "email" take a password, third-party
 * providers such as "google" take the token their sign-in returned.
 */
package com.wellelio.nutapp.rxApi.model;

public class LoginRequestBody {
    public String countryCode;
    public String phone;
    public String email;
    public String password;
    public String clientId;
    public String token;

    public static LoginRequestBody createWithMobile(String countryCode, String phone, String password) {
        LoginRequestBody body = new LoginRequestBody();
        body.countryCode = countryCode;
        body.phone = phone;
        body.password = password;
        return body;
    }

    public static LoginRequestBody createWithEmail(String email, String password) {
        LoginRequestBody body = new LoginRequestBody();
        body.email = email;
        body.password = password;
        return body;
    }

    public static LoginRequestBody createWithGoogle(String clientId, String idToken) {
        LoginRequestBody body = new LoginRequestBody();
        body.clientId = clientId;
        body.token = idToken;
        return body;
    }
}
