/*
 * A bottom-sheet list with a delete entry and a cancel entry. Every click dismisses the sheet.
 * Only the delete entry reports a choice, "user_profile_1", to typeListener, with no extra data.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.wellelio.nutapp.R;

public class UserProfileBLDialog extends BottomListDialog implements View.OnClickListener {

    public static UserProfileBLDialog newInstance() {
        return new UserProfileBLDialog();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_content_user_profile, null);
        View delete = v.findViewById(R.id.tv_user_profile_delete);
        View cancel = v.findViewById(R.id.tv_cancel);
        delete.setOnClickListener(this);
        cancel.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // Dismisses first, whichever entry was clicked.
        dismissAllowingStateLoss();

        // type stays empty for the cancel entry, so cancelling never calls typeListener.
        String type = "";
        switch (v.getId()) {
            case R.id.tv_user_profile_delete:
                type = "user_profile_1";
                break;
        }

        if (!TextUtils.isEmpty(type) && typeListener != null) {
            typeListener.onTypeSelected(type, null);
        }
    }
}
