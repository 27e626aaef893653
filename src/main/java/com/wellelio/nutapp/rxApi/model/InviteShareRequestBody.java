/*
 * Shares a nut with the account of an email address or a phone. sign is the hex of the owner's
 * uuid, the nut uuid and timestamp.
 */
package com.wellelio.nutapp.rxApi.model;

public class InviteShareRequestBody {
    public String articleUuid;
    public String timestamp;
    public String sign;
    public String email;
    public String countryCode;
    public String phone;

    public static InviteShareRequestBody createWithEmail(String articleUuid, String timestamp, String sign, String email) {
        InviteShareRequestBody body = create(articleUuid, timestamp, sign);
        body.email = email;
        return body;
    }

    public static InviteShareRequestBody createWithMobile(String articleUuid, String timestamp, String sign,
                                                          String countryCode, String phone) {
        InviteShareRequestBody body = create(articleUuid, timestamp, sign);
        body.countryCode = countryCode;
        body.phone = phone;
        return body;
    }

    private static InviteShareRequestBody create(String articleUuid, String timestamp, String sign) {
        InviteShareRequestBody body = new InviteShareRequestBody();
        body.articleUuid = articleUuid;
        body.timestamp = timestamp;
        body.sign = sign;
        return body;
    }
}
