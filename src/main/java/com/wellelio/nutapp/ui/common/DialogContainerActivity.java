/*
 * Shows one alert dialog about a Nut device and closes itself once that dialog is dismissed.
 * onCreate reads an int "type" and a parcelable "nut" from the launching Intent and picks one of
 * the show*Dialog methods. Each method fills a Builder with a message built from the Nut's name,
 * the circle-image layout and its buttons, then hands it to NutImageDialogFragment. Every builder
 * registers this activity as the dismiss listener, so any dismissal ends up in onDialogDismiss and
 * finishes the activity. Some buttons open other screens for the same Nut, and several call
 * stopPlaySound first.
 */
package com.wellelio.nutapp.ui.common;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.ui.device.AlertModeSettingActivity;
import com.wellelio.nutapp.ui.device.FindPhoneActivity;
import com.wellelio.nutapp.ui.device.MapLocationActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment.Builder;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment.MyDialogInterface;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener;
import com.wellelio.nutapp.ui.fragment.dialog.NutImageDialogFragment;
import com.wellelio.nutapp.util.GuidePrefUtils;
import com.wellelio.nutapp.util.TargetUtils;

public class DialogContainerActivity extends BaseActivity implements MyDialogInterface.OnDialogDismissListener {

    /**
     * Values of the "type" Intent extra that onCreate maps to a dialog. 0 is not among them,
     * because onCreate treats 0 as a missing extra and finishes at once.
     */
    public static final int ACTION_RECONNECT = 1;
    public static final int ACTION_DISCONNECT = 2;
    public static final int ACTION_OUT_OF_RANGE = 3;
    public static final int ACTION_LOST_RECONNECT = 4;
    public static final int ACTION_LOW_BATTERY = 5;
    public static final int ACTION_CALL_PHONE = 6;
    public static final int ACTION_DISCONNECT_LOCALLY = 7;
    public static final int ACTION_OTHER_FOUND = 8;
    public static final int ACTION_DISCONNECT_SMART_ALERT = 9;

    public void showCallPhoneDialog(Nut nut) {
        final String msg = getString(R.string.nut_state_call_phone, nut.name);
        Builder builder = new Builder(this);
        builder.setCustomViewLayout(R.layout.dialog_content_circleimage);
        builder.setOnDismissListener(this);
        builder.setCanceledOnTouchOutside(false);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.dbtn_iknow, new OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClick(DialogFragment fragment, int which) {
                stopPlaySound();
            }
        });
        if (!TargetUtils.isFindPhoneUnsupported()) {
            builder.setPositiveButton(R.string.action_settings, new OnDialogButtonClickListener() {
                @Override
                public void onDialogButtonClick(DialogFragment fragment, int which) {
                    stopPlaySound();
                    Intent intent = new Intent(DialogContainerActivity.this, FindPhoneActivity.class);
                    intent.putExtra("nut", nut);
                    startActivityWithTransition(intent);
                }
            });
        }
        // The fragment is tagged with the device id, so two dialogs for different Nuts carry
        // different tags.
        NutImageDialogFragment.newInstance(nut, msg, builder).show(getSupportFragmentManager(), nut.deviceId);
    }

    public void showLowBatteryDialog(Nut nut) {
        final String msg = getString(R.string.nut_state_low_battery, nut.name);
        Builder builder = new Builder(this);
        builder.setCustomViewLayout(R.layout.dialog_content_circleimage);
        builder.setOnDismissListener(this);
        builder.setCanceledOnTouchOutside(false);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.dbtn_iknow,new OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClick(DialogFragment fragment, int which) {
            }
        });

        builder.setPositiveButton(R.string.dbtn_replace,  new OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClick(DialogFragment fragment, int which) {
                Intent intent = new Intent();
                intent.setClass(DialogContainerActivity.this, JumpWebViewActivity.class);
                // The path is appended to Config.introductionUrl. JumpWebViewActivity checks its
                // URL with contains() in a fixed order, so this page matches the introductionUrl
                // branch and gets the features title.
                intent.putExtra("URL", Config.introductionUrl + "/#/changeBattery");
                startActivityWithTransition(intent);
            }
        });

        NutImageDialogFragment.newInstance(nut, msg, builder).show(getSupportFragmentManager(), nut.deviceId);
    }

    /**
     * inRegion picks the message text: true for ACTION_DISCONNECT_LOCALLY, false for
     * ACTION_DISCONNECT and ACTION_DISCONNECT_SMART_ALERT. The buttons are the same either way.
     */
    public void showDisconnectDialog(final Nut nut, boolean inRegion) {
        final String msg;
        if (inRegion) {
            msg = getString(R.string.dmsg_disconn_in_region, nut.name);
        } else {
            msg = getString(R.string.nut_state_disconnect, nut.name);
        }
        Builder builder = new Builder(this);
        builder.setCustomViewLayout(R.layout.dialog_content_circleimage);
        builder.setOnDismissListener(this);
        builder.setCanceledOnTouchOutside(false);
        builder.setCancelable(true);
        // Offer the alert mode settings until the user has opened them once from here
        if (GuidePrefUtils.shouldShowGuide(DialogContainerActivity.this, "guide_alert_mode_tips")) {
            builder.setNegativeButton(R.string.action_settings,  new OnDialogButtonClickListener() {
                @Override
                public void onDialogButtonClick(DialogFragment fragment, int which) {
                    GuidePrefUtils.markGuideShown(DialogContainerActivity.this, "guide_alert_mode_tips");
                    stopPlaySound();
                    Intent intent = new Intent();
                    intent.setClass(DialogContainerActivity.this, AlertModeSettingActivity.class);
                    intent.putExtra("nut", nut);
                    startActivityWithTransition(intent);
                }
            });
        } else {
            builder.setNegativeButton(R.string.dbtn_iknow,  new OnDialogButtonClickListener() {
                @Override
                public void onDialogButtonClick(DialogFragment fragment, int which) {
                    stopPlaySound();
                }
            });
        }
        // The positive button uses the disconnect label. It stops the sound and opens
        // MapLocationActivity for this Nut.
        builder.setPositiveButton(R.string.dbtn_disconnect,  new OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClick(DialogFragment fragment, int which) {
                stopPlaySound();
                Intent intent = new Intent();
                intent.setClass(DialogContainerActivity.this, MapLocationActivity.class);
                intent.putExtra("nut", nut);
                startActivityWithTransition(intent);
            }
        });
        NutImageDialogFragment.newInstance(nut, msg, builder).show(getSupportFragmentManager(), nut.deviceId);
    }

    /**
     * Only one button, whose handler is empty. The dialog can close through that button or the
     * back key, because setCancelable is true and outside touches are off.
     */
    public void showLostReconnectDialog(Nut nut) {
        final String msg = getString(R.string.nut_state_lost_reconnect, nut.name);
        Builder builder = new Builder(this);
        builder.setCustomViewLayout(R.layout.dialog_content_circleimage);
        builder.setOnDismissListener(this);
        builder.setCanceledOnTouchOutside(false);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.dbtn_iknow,  new OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClick(DialogFragment fragment, int which) {
            }
        });
        NutImageDialogFragment.newInstance(nut, msg, builder).show(getSupportFragmentManager(), nut.deviceId);
    }

    public void showOtherFoundDialog(final Nut nut) {
        final String msg = getString(R.string.nut_state_other_found, nut.name);
        Builder builder = new Builder(this);
        builder.setCustomViewLayout(R.layout.dialog_content_circleimage);
        builder.setOnDismissListener(this);
        builder.setCanceledOnTouchOutside(false);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.dbtn_iknow,  new OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClick(DialogFragment fragment, int which) {
            }
        });

        builder.setPositiveButton(R.string.dbtn_find_now,  new OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClick(DialogFragment fragment, int which) {
                Intent intent = new Intent();
                intent.setClass(DialogContainerActivity.this, MapLocationActivity.class);
                intent.putExtra("nut", nut);
                startActivityWithTransition(intent);
            }
        });

        NutImageDialogFragment.newInstance(nut, msg, builder).show(getSupportFragmentManager(), nut.deviceId);
    }

    /**
     * The only dialog here that sets a title. Its settings button opens AlertModeSettingActivity
     * for the Nut.
     */
    public void showReconnectDialog(final Nut nut) {
        final String msg = getString(R.string.nut_state_reconnect, nut.name);
        Builder builder = new Builder(this);
        builder.setTitle(R.string.dtitle_reconnect);
        builder.setCustomViewLayout(R.layout.dialog_content_circleimage);
        builder.setOnDismissListener(this);
        builder.setCanceledOnTouchOutside(false);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.dbtn_iknow,  new OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClick(DialogFragment fragment, int which) {
            }
        });

        builder.setPositiveButton(R.string.action_settings,  new OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClick(DialogFragment fragment, int which) {
                Intent intent = new Intent(DialogContainerActivity.this, AlertModeSettingActivity.class);
                intent.putExtra("nut", nut);
                startActivityWithTransition(intent);
            }
        });

        NutImageDialogFragment.newInstance(nut, msg, builder).show(getSupportFragmentManager(), nut.deviceId);
    }

    public void showOutOfRangeDialog(Nut nut) {
        final String msg = getString(R.string.nut_state_out_range, nut.name);
        Builder builder = new Builder(this);
        builder.setCustomViewLayout(R.layout.dialog_content_circleimage);
        builder.setOnDismissListener(this);
        builder.setCanceledOnTouchOutside(false);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.dbtn_iknow, new OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClick(DialogFragment fragment, int which) {
                stopPlaySound();
            }
        });
        NutImageDialogFragment.newInstance(nut, msg, builder).show(getSupportFragmentManager(), nut.deviceId);
    }

    /**
     * Called from the button handlers of the call-phone, disconnect and out-of-range dialogs. It
     * builds an Intent with the stop-sound action and passes it to the LocalBroadcastManager
     * instance for this activity.
     */
    public final void stopPlaySound() {
        LocalBroadcastManager.getInstance(DialogContainerActivity.this)
                .sendBroadcast(new Intent("com.wellelio.action.stop.play.sound"));
    }

    /**
     * All builders register this activity as the dismiss listener, so closing any dialog, by a
     * button or by back, ends the activity.
     */
    @Override
    public void onDialogDismiss(DialogFragment fragment) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra("type", 0);
        Nut nut = getIntent().getParcelableExtra("nut");
        // An absent "type" defaults to 0, so a missing type or a missing Nut finishes the activity
        // before any dialog is shown.
        if (type == 0 || nut == null) {
            finish();
            return;
        }
        // A dialog restored after re-creation has lost its builder and listeners, so drop it and
        // show a fresh one below.
        if (savedInstanceState != null) {
            Fragment restored = getSupportFragmentManager().findFragmentByTag(nut.deviceId);
            if (restored != null) {
                getSupportFragmentManager().beginTransaction().remove(restored).commitNow();
            }
        }
        // There is no default branch. A type outside 1 to 9 shows no dialog and does not call
        // finish, so the activity stays open with no dialog and no dismiss callback.
        switch (type) {
            case ACTION_RECONNECT:
                showReconnectDialog(nut);
                break;
            case ACTION_DISCONNECT:
            // ACTION_DISCONNECT_SMART_ALERT falls through to the same dialog as ACTION_DISCONNECT,
            // with inRegion false.
            case ACTION_DISCONNECT_SMART_ALERT:
                showDisconnectDialog(nut, false);
                break;
            case ACTION_OUT_OF_RANGE:
                showOutOfRangeDialog(nut);
                break;
            case ACTION_LOST_RECONNECT:
                showLostReconnectDialog(nut);
                break;
            case ACTION_LOW_BATTERY:
                showLowBatteryDialog(nut);
                break;
            case ACTION_OTHER_FOUND:
                showOtherFoundDialog(nut);
                break;
            case ACTION_CALL_PHONE:
                showCallPhoneDialog(nut);
                break;
            case ACTION_DISCONNECT_LOCALLY:
                showDisconnectDialog(nut, true);
                break;
        }
    }
}
