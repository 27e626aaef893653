/*
 * A bottom list dialog with three share icons. A click dismisses the dialog, maps the icon to a
 * fixed type string and passes that to typeListener with a null second argument.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wellelio.nutapp.R;

public class LookForShareBLDialog extends BottomListDialog implements View.OnClickListener {

    public static LookForShareBLDialog newInstance() {
        return new LookForShareBLDialog();
    }

    @Override
    public void onClick(View v) {
        // Dismissal comes first, so the dialog closes even when no listener is set.
        dismissAllowingStateLoss();
        // Stays empty for any id outside the three cases, and then the listener is not called.
        String type = "";
        switch (v.getId()) {
            case R.id.iv_share_wx:
                type = "look_for_share_1";
                break;

            case R.id.iv_share_sms:
                type = "look_for_share_2";
                break;

            case R.id.iv_share_email:
                type = "look_for_share_3";
                break;
        }
        if (!TextUtils.isEmpty(type) && typeListener != null) {
            typeListener.onTypeSelected(type, null);
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_content_look_for_share, null);
        // Only the three icons get this class as their click listener.
        view.findViewById(R.id.iv_share_wx).setOnClickListener(this);
        view.findViewById(R.id.iv_share_sms).setOnClickListener(this);
        view.findViewById(R.id.iv_share_email).setOnClickListener(this);
        return view;
    }

}
