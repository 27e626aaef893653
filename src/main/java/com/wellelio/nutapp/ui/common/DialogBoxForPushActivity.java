/*
 * Shows the dialog of one push message over any screen and closes once it is dismissed. The
 * service starts it with "type" and "push_msg": 2 a user accepted a shared tracker, 3 a share was
 * cancelled, 7 the account was signed in elsewhere (confirming logs out), 9 the email was
 * activated (the user is synced), 30 a member joined a group.
 */
package com.wellelio.nutapp.ui.common;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.CommonPushMsg;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment.Builder;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment.MyDialogInterface;

/**
 * Implements the dismiss listener so that closing the dialog in any way also finishes the
 * activity, which exists only to host the dialog.
 */
public class DialogBoxForPushActivity extends BaseActivity implements MyDialogInterface.OnDialogDismissListener {

    public static final int TYPE_SHARE_ACCEPTED = 2;
    public static final int TYPE_SHARE_CANCELLED = 3;
    public static final int TYPE_LOGOUT = 7;
    public static final int TYPE_EMAIL_ACTIVE = 9;
    public static final int TYPE_GROUP_JOIN = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "type" reads as 0, which matches no case and falls through to the default
        // branch, so no dialog is shown.
        int type = getIntent().getIntExtra("type", 0);
        CommonPushMsg pushMsg = getIntent().getParcelableExtra("push_msg");
        // With no message there is nothing to show, so the activity finishes before a dialog is
        // built.
        if (pushMsg == null) {
            finish();
            return;
        }
        // The sender shown is the name if it is non-empty, else the email, else "", so the format
        // argument is never null; for example, an empty name with email "a@b" gives "a@b".
        String from = !TextUtils.isEmpty(pushMsg.fromUserName) ? pushMsg.fromUserName
                : (pushMsg.fromUserEmail != null ? pushMsg.fromUserEmail : "");
        Builder builder = new Builder(this);
        builder.setOnDismissListener(this);
        // Touching outside the dialog does not dismiss it.
        builder.setCanceledOnTouchOutside(false);
        switch (type) {
            case TYPE_SHARE_ACCEPTED:
                builder.setMessage(getString(R.string.push_share_accepted, from));
                builder.setPositiveButton(R.string.dbtn_iknow, null);
                break;
            case TYPE_SHARE_CANCELLED:
                builder.setMessage(getString(R.string.push_share_cancelled, from));
                builder.setPositiveButton(R.string.dbtn_iknow, null);
                break;
            case TYPE_LOGOUT:
                // Only the logout dialog is marked not cancelable, so the user has to press the
                // button that runs the local logout.
                builder.setCancelable(false);
                builder.setMessage(R.string.push_logout);
                builder.setPositiveButton(R.string.dbtn_iknow, (fragment, which) -> logoutLocally(false));
                break;
            case TYPE_EMAIL_ACTIVE:
                builder.setMessage(R.string.push_email_active);
                builder.setPositiveButton(R.string.dbtn_iknow, (fragment, which) -> broadcastSyncUser());
                break;
            case TYPE_GROUP_JOIN:
                // The group name falls back to "" when the group or its name is missing.
                builder.setMessage(getString(R.string.push_group_join, from,
                        pushMsg.group != null && pushMsg.group.name != null ? pushMsg.group.name : ""));
                builder.setPositiveButton(R.string.dbtn_iknow, null);
                break;
            default:
                // Unknown types finish at once, and the return keeps the empty builder from being
                // shown.
                finish();
                return;
        }
        // The activity stays open until the dialog is dismissed and onDialogDismiss finishes it.
        builder.build().showInActivity(this);
    }

    @Override
    public void onDialogDismiss(DialogFragment fragment) {
        finish();
    }
}
