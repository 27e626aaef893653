/*
 * Shows an email field for password reset inside LoginActivity. When the view is created, the
 * field is filled from the fragment's saved email and then from the activity's saved email.
 * submitEmail trims and checks the address before asking the activity to send the reset mail.
 */
package com.wellelio.nutapp.ui.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.util.PatternUtils;
import com.wellelio.nutapp.util.ToastUtils;

public class ResetWithEmailFragment extends BaseFragment implements View.OnClickListener {
    public String email;
    public EditText emailInput;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_with_email, container, false);
        bindViews(view);
        // Runs after bindViews so emailInput exists; a saved email from the activity overrides the
        // one set in bindViews.
        fillEmailFromActivity();
        return view;
    }

    @Override
    public void onClick(View v) {
        LoginActivity loginActivity = ((LoginActivity) getActivity());
        v.getId();
    }

    public final void readEmail() {
        // Leaves email unchanged when the view has not been created.
        if (emailInput != null) {
            email = emailInput.getText().toString().trim();
        }
    }

    public final void bindViews(View root) {
        emailInput = root.findViewById(R.id.et_email);
        if (!TextUtils.isEmpty(email)) {
            emailInput.setText(email);
        }
    }

    public void submitEmail() {
        final LoginActivity loginActivity = ((LoginActivity) getActivity());
        readEmail();
        // An invalid address shows a toast and sends nothing.
        if (!PatternUtils.isValidEmail(email)) {
            ToastUtils.showToastResource(loginActivity, R.string.toast_email_error);
            return;
        }
        if(loginActivity != null)
            loginActivity.sendPasswordResetEmail(email);
    }

    public void fillEmailFromActivity() {
        final LoginActivity loginActivity = ((LoginActivity) getActivity());
        // Fills the field only when the activity is attached and has a non-empty saved email.
        if (!(loginActivity == null || TextUtils.isEmpty(loginActivity.getSavedEmail()))) {
            emailInput.setText(loginActivity.getSavedEmail());
        }
    }
}
