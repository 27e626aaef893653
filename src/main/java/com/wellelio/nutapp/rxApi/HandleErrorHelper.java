/*
 * Turns failures into ApiError values and maps error codes to a toast, a dialog or nothing on
 * screen. toApiError yields the local codes 2001 and 2005, and showErrorByCode routes both server
 * and local codes. The dialog helpers all build a BaseDialogFragment and show it in the given
 * activity; some buttons start other activities.
 */
package com.wellelio.nutapp.rxApi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.ui.account.ResetPasswordActivity;
import com.wellelio.nutapp.ui.account.SendMailActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.util.ToastUtils;

import java.io.IOException;

import timber.log.Timber;

public class HandleErrorHelper {
    
    public static ApiError createApiError(int code, String msg) {
        return new ApiError(code, msg);
    }

    /**
     * Any IOException becomes code 2001 with the no-network text, and anything else becomes 2005
     * with the unknown-error text. For example, a SocketTimeoutException (an IOException subtype)
     * gives 2001. When no application instance is available, the message is the literal "Null".
     */
    public static ApiError toApiError(Throwable throwable){
        ApiError apiError;
        Context app = NutTrackerApplication.getInstance();
        Context context = app != null ? app.getApplicationContext() : null;
        if (throwable instanceof IOException){
            String message = context != null ? context.getString(R.string.error_no_network) : "Null";
            apiError = createApiError(2001, message);
        } else {
            String message = context != null ? context.getString(R.string.error_unknown) : "Null";
            apiError = createApiError(2005, message);
        }
        return apiError;
    }


    //错误处理
    public static void showErrorByCode(FragmentActivity activity, int code, String message){
        // Returns before touching the UI, because a missing or finishing activity can't host a
        // toast or dialog.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        switch (code){
            // These four codes share one dialog, which appends the code to its message so the
            // cases can be told apart.
            case 200:
            case 204:
            case 220:
            case 221:
                showLoginInfoErrorDialog(activity, code);
                break;
            case 201:
                ToastUtils.showUpdateWarnToastResource(activity, R.string.error_user_not_exist);
                break;
            case 203:
            case 208:
                ToastUtils.showUpdateWarnToastResource(activity, R.string.register_account_registered);
                break;
            case 205:
                showCaptchaErrorDialog(activity);
                break;
            case 206:
                ToastUtils.showToastResource(activity, R.string.dmsg_send_code_fail);
                break;
            // Code 207 is accepted on purpose and shows nothing; code 320 below does the same.
            case 207:
                break;
            case 210:
                showRetryLimitDialog(activity);
                break;
            case 211:
                ToastUtils.showUpdateWarnToastResource(activity, R.string.register_account_registered);
                break;
            case 212:
                showSetPasswordDialog(activity);
                break;
            case 214:
                ToastUtils.showUpdateWarnToastResource(activity, R.string.dmsg_please_bind_phone_when_third);
                break;
            case 303:
                ToastUtils.showToastResource(activity, R.string.bind_connect_oauth_error);
                break;
            case 312:
                ToastUtils.showUpdateWarnToastResource(activity, R.string.dmsg_url_format_illegal);
                break;
            case 315:
                ToastUtils.showUpdateWarnToastResource(activity, R.string.dmsg_scan_share_limit);
                break;
            case 317:
                ToastUtils.showUpdateWarnToastResource(activity, R.string.share_manage_hint2);
                break;
            case 320:
                break;
            case 322:
                ToastUtils.showUpdateWarnToastResource(activity, R.string.dmsg_share_exist);
                break;
            case 410:
                ToastUtils.showToastResource(activity, R.string.error_file_not_exist);
                break;
            case 500:
                ToastUtils.showToastResource(activity, R.string.error_internal_server_error);
                break;
            // 2003 falls through into 2001, so both show the no-network text with the code
            // appended, for example "… <2003>".
            case 2003:
                // Network Error
            case 2001:
                ToastUtils.showUpdateWarnToast(activity, String.format("%s <%s>", activity.getString(R.string.error_no_network), code));
                break;
            // Unmapped codes are logged with Timber.d. The toast shows the server's message, or
            // "error=999" for code 999 when that message is empty.
            default:
                Timber.d(" error= %s(%d)", message, code);
                ToastUtils.showToast(activity, TextUtils.isEmpty(message) ? "error=" + code : message);
                break;
        }
    }
    
    
    /**
     * The only button is a confirm button with no listener.
     */
    public static void showCaptchaErrorDialog(FragmentActivity activity) {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(activity);
        builder.setTitle(R.string.dtitle_captcha_error);
        builder.setMessage(R.string.dmsg_captcha_error);
        builder.setPositiveButton(R.string.dbtn_confirm, null);
        builder.build().showInActivity(activity);
    }




    public static void showLoginInfoErrorDialog(FragmentActivity activity, int code) {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(activity);
        builder.setTitle(R.string.dtitle_login_info_error);
        if (null != activity) {
            // The code is shown in angle brackets after the message, for example "… <204>".
            builder.setMessage(String.format("%s <%s>",
                            activity.getString(R.string.dmsg_login_info_error), code));
        }
        builder.setPositiveButton(R.string.dbtn_confirm, null);

        builder.build().showInActivity(activity);
    }



    public static void showNotReceiveCaptchaDialog(final FragmentActivity activity) {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(activity);
        builder.setTitle(R.string.home_menu_message);

        builder.setMessage(R.string.dmsg_not_receive_captcha);

        builder.setNegativeButton(R.string.dbtn_iknow, null);
        builder.setPositiveButton(R.string.dbtn_make_call, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClick(DialogFragment dialog, int which) {
                //拨打电话
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:400-000-0000"));
                // Starts the dialer as a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        });

        builder.build().showInActivity(activity);
    }


    /**
     * The button labels are swapped against their slots: the positive slot says cancel and does
     * nothing, while the negative slot says confirm and opens SendMailActivity.
     */
    public static void showCaptchaMailDialog(final FragmentActivity activity, final String country, final String mobile) {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(activity);
        builder.setTitle(R.string.home_menu_message);

        builder.setMessage(R.string.dmsg_not_recv_captcha_fill_mail);

        builder.setPositiveButton(R.string.dbtn_cancel, null);
        builder.setNegativeButton(R.string.dbtn_confirm, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClick(DialogFragment dialog, int which) {
                // The mail screen opens only when both country and mobile are non-empty; otherwise
                // pressing confirm starts nothing.
                if (!TextUtils.isEmpty(country) && !TextUtils.isEmpty(mobile)) {
                    Intent intent2 = new Intent(activity, SendMailActivity.class);
                    intent2.putExtra("country", country);
                    intent2.putExtra("mobile", mobile);
                    activity.startActivity(intent2);
                }
            }
        });

        builder.build().showInActivity(activity);
    }


    public static void showPasswordFormatErrorDialog(final FragmentActivity activity) {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(activity);
        builder.setTitle(R.string.home_menu_message);

        builder.setMessage(R.string.dmsg_password_format_error);

        builder.setPositiveButton(R.string.dbtn_confirm, null);

        builder.build().showInActivity(activity);
    }

    /**
     * Shown for code 210. Its only button takes no action.
     */
    public static void showRetryLimitDialog(final FragmentActivity activity) {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(activity);
        builder.setTitle(R.string.home_menu_message);

        builder.setMessage(R.string.dmsg_retry_limit);

        builder.setPositiveButton(R.string.dbtn_iknow, null);

        builder.build().showInActivity(activity);
    }

    /**
     * Shown for code 212. Confirm opens ResetPasswordActivity, and cancel has no listener.
     */
    public static void showSetPasswordDialog(final FragmentActivity activity){
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(activity);
        builder.setTitle(R.string.dtitle_setting_passwd);

        builder.setMessage(R.string.dmsg_setting_passwd);

        builder.setNegativeButton(R.string.dbtn_cancel, null);
        builder.setPositiveButton(R.string.dbtn_confirm, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClick(DialogFragment dialog, int which) {
                Intent intent = new Intent();
                // The intent carries no extras, so the reset screen gets no account data from
                // here.
                intent.setClass(activity, ResetPasswordActivity.class);
                activity.startActivity(intent);
            }
        });

        builder.build().showInActivity(activity);
    }
}
