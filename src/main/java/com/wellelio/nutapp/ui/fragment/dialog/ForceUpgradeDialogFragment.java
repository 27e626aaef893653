/*
 * Handles the two button clicks of a dialog whose buttons are set up through the inherited
 * builder. Each click is forwarded to the matching builder listener along with the DialogInterface
 * button constant.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.content.DialogInterface;
import android.view.View;

import com.wellelio.nutapp.R;

public class ForceUpgradeDialogFragment extends BaseDialogFragment {

    @Override
    public void onClick(View v) {
        // No dismiss call is made here, so clicking a button that has no listener leaves the
        // dialog open.
        switch (v.getId()) {
            case R.id.btn_positive:
                if (builder.positiveListener != null) {
                    builder.positiveListener.onDialogButtonClick(this, DialogInterface.BUTTON_POSITIVE);
                    return;
                }
                break;

            case R.id.btn_negative:
                if (builder.negativeListener != null) {
                    builder.negativeListener.onDialogButtonClick(this, DialogInterface.BUTTON_NEGATIVE);
                    return;
                }
                break;
        }
    }

}
