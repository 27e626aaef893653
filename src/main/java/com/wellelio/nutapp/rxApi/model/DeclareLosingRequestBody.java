/*
 * Reports a nut lost, with an optional note for whoever finds it.
 */
package com.wellelio.nutapp.rxApi.model;

public class DeclareLosingRequestBody {
    public final String articleUuid;
    public final String remark;

    public DeclareLosingRequestBody(String articleUuid, String remark) {
        this.articleUuid = articleUuid;
        this.remark = remark;
    }
}
