/*
 * A bottom-sheet prompt asking the user to rate the app. It records the answer in preferences
 * through PrefUtils so that the prompt stops appearing. Choosing the good entry opens the app
 * rating page and blocks further prompts at once. Cancelling counts toward a limit of two, after
 * which the prompt is blocked as well. dismissListener runs once, from onClick or onDismiss.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;

public class UserRatingBLDialog extends BottomListDialog implements View.OnClickListener {

    private boolean dismissNotified;

    public static UserRatingBLDialog newInstance() {
        return new UserRatingBLDialog();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dismissNotified = false;
        View v = inflater.inflate(R.layout.dialog_content_user_rating, null);
        View good = v.findViewById(R.id.tv_user_rating_good);
        View cancel = v.findViewById(R.id.tv_user_rating_cancel);
        good.setOnClickListener(this);
        cancel.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        dismissAllowingStateLoss();
        // getActivity can be null once the fragment is detached; each branch checks it before
        // touching preferences.
        FragmentActivity context = getActivity();

        switch (v.getId()) {
            case R.id.tv_user_rating_good:
                if (context != null) {
                    GeneralUtil.openAppRating(context);
                    // Long.MAX_VALUE sets the next prompt time as far ahead as possible, so the
                    // prompt is never shown again.
                    PrefUtils.setUserRatingPopTime(context, Long.MAX_VALUE);
                }
                break;
            case R.id.tv_user_rating_cancel:
                if (context != null) {
                    // Only the second cancel blocks the prompt. The first returns 1 and leaves the
                    // schedule as it is, and later counts do not match 2.
                    int count = PrefUtils.incrementRatingCancelCount(context);
                    if (count == 2) {
                        PrefUtils.setUserRatingPopTime(context, Long.MAX_VALUE);
                    }
                }
                break;
        }

        if (dismissListener != null && !dismissNotified) {
            dismissNotified = true;
            dismissListener.onDismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (dismissListener != null && !dismissNotified) {
            dismissNotified = true;
            dismissListener.onDismiss();
        }
    }
}
