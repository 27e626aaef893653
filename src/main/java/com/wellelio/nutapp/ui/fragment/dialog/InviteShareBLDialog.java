/*
 * A bottom list dialog offering three invite-share options plus cancel. Each click dismisses the
 * dialog first, then reports a fixed type string to the inherited typeListener. Every dismissal is
 * forwarded to dismissListener.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wellelio.nutapp.R;

public class InviteShareBLDialog extends BottomListDialog implements View.OnClickListener {

    public static InviteShareBLDialog newInstance() {
        return new InviteShareBLDialog();
    }

    @Override
    public void onClick(View v) {
        // Dismissal comes before the type is worked out, so every wired view closes the dialog,
        // including cancel.
        dismissAllowingStateLoss();
        String type = "";
        switch (v.getId()) {
            case R.id.tv_invite_share_email:
                type = "invite_share_1";
                break;

            case R.id.tv_invite_share_phone:
                type = "invite_share_2";
                break;

            case R.id.tv_invite_share_qrcode:
                type = "invite_share_3";
                break;
        }
        // Cancel matches no case and leaves type empty, so only real options reach the listener.
        // The second argument is always null here.
        if (!TextUtils.isEmpty(type) && typeListener != null) {
            typeListener.onTypeSelected(type, null);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs on every dismissal of the dialog, whether from an option or from cancel, so
        // dismissListener sees all of them.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_content_invite_share, null);
        view.findViewById(R.id.tv_invite_share_email).setOnClickListener(this);
        view.findViewById(R.id.tv_invite_share_phone).setOnClickListener(this);
        view.findViewById(R.id.tv_invite_share_qrcode).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        return view;
    }

}
