/*
 * Ends a share. The owner names the nut uuid and the user to remove; a user leaving a shared nut
 * names the share record and an empty user uuid.
 */
package com.wellelio.nutapp.rxApi.model;

public class DeleteSharedRequestBody {
    public final String id;
    public final String userUuid;

    public DeleteSharedRequestBody(String id, String userUuid) {
        this.id = id;
        this.userUuid = userUuid;
    }
}
