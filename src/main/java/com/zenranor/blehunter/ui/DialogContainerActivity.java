/*
 * Shows one alert dialog about a Nut device, chosen by the integer "type" extra and filled from
 * the Parcelable "nut" extra. onCreate checks both extras, removes any dialog left over from an
 * earlier instance, then dispatches to one of the show methods. Each show method sets up a
 * DialogBuilder.Builder the same way: circle-image content layout, this activity as cancel
 * listener, setCancelable(false) and setAutoDismiss(true). It then attaches button callbacks and
 * shows a NutDialog tagged with the device id. A button either does nothing, sends the stop-sound
 * intent through stopSoundFrom, or opens another page with the same nut, and onDialogCancel ends
 * the activity.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import b.m.a.c_2;

import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.findthing.R;

import app.core.common.AppConfig;
import app.core.common.ui.fragment.dialog.DialogBuilder;
import app.core.common.ui.fragment.dialog.DialogCallback;
import app.core.common.ui.fragment.dialog.DialogCancelListener;
import app.core.common.ui.fragment.dialog.NutDialog;
import app.core.common.util.PermissionUtils;
import app.core.common.util.SpUtils;

public class DialogContainerActivity extends BaseActivity implements DialogCancelListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Type 0 is both the default when the extra is absent and the value treated as invalid, so
        // a launch without a type closes immediately.
        int showType = getIntent().getIntExtra("type", 0);
        Nut nut = getIntent().getParcelableExtra("nut");

        // Without a nut there is no name for the message and no id for the fragment tag, so
        // nothing can be shown and the activity finishes.
        if (showType == 0 || nut == null) {
            finish();
            return;
        }
        // A dialog restored after re-creation has lost its builder and listeners, so drop it and
        // show a fresh one below.
        if (savedInstanceState != null) {
            // This lookup only works while the tag here stays equal to the tag every show method
            // passes to show(), which is nut.id.
            Fragment restored = getSupportFragmentManager().findFragmentByTag(nut.id);
            if (restored != null) {
                getSupportFragmentManager().beginTransaction().p(restored).i();
            }
        }
        // Types 2 and 9 both show the ordinary disconnect message, 7 selects the in-region wording
        // of the same dialog, and an unlisted type shows no dialog.
        switch (showType) {
            case 2:
                showDisconnectDialog(nut, false);
                break;
            case 7:
                showDisconnectDialog(nut, true);
                break;
            case 1:
                showReconnectDialog(nut);
                break;
            case 5:
                showLowBatteryDialog(nut);
                break;
            case 4:
                showLostDialog(nut);
                break;
            case 3:
                showOutOfRangeDialog(nut);
                break;
            case 6:
                showCallPhoneDialog(nut);
                break;
            case 8:
                showOtherFoundDialog(nut);
                break;
            case 9:
                showDisconnectDialog(nut, false);
                break;
            default:
                break;
        }
    }

    /**
     * Every show method registers this activity as the cancel listener, so cancelling any of the
     * dialogs finishes this activity.
     */
    @Override
    public void onDialogCancel(c_2 dialog) {
        finish();
    }

    /**
     * Both buttons stop the alert sound. The settings button is added only while the call-phone
     * permission is missing, and it opens FindPhoneActivity with the same nut.
     */
    public void showCallPhoneDialog(final Nut nut) {
        String content = getString(R.string.nut_state_call_phone, nut.name);

        DialogBuilder.Builder dialogBuilder = new DialogBuilder.Builder(this);

        dialogBuilder.setContentLayout(R.layout.dialog_content_circleimage);
        dialogBuilder.setCancelListener(this);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setAutoDismiss(true);

        dialogBuilder.setNegativeButton(R.string.dbtn_iknow, new DialogCallback() {
            @Override
            public void onClick(c_2 dialog, int which) {
                stopSoundFrom(DialogContainerActivity.this);
            }
        });

        if (!PermissionUtils.hasCallPhonePermission()) {
            dialogBuilder.setPositiveButton(R.string.action_settings, new DialogCallback() {
                @Override
                public void onClick(c_2 dialog, int which) {
                    stopSoundFrom(DialogContainerActivity.this);

                    Intent intent = new Intent(DialogContainerActivity.this, FindPhoneActivity.class);
                    intent.putExtra("nut", nut);
                    startPage(intent);
                }
            });
        }

        // Showing with nut.id as the tag is what lets onCreate find and remove this dialog after
        // the activity is re-created; the other show methods use the same tag.
        NutDialog.create(nut, content, dialogBuilder).show(getSupportFragmentManager(), nut.id);
    }

    /**
     * The lost dialog has only an acknowledge button with an empty callback, so unlike the
     * call-phone and out-of-range dialogs it does not ask for the sound to stop.
     */
    public void showLostDialog(Nut nut) {
        String content = getString(R.string.nut_state_lost_reconnect, nut.name);

        DialogBuilder.Builder dialogBuilder = new DialogBuilder.Builder(this);

        dialogBuilder.setContentLayout(R.layout.dialog_content_circleimage);
        dialogBuilder.setCancelListener(this);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setAutoDismiss(true);
        dialogBuilder.setNegativeButton(R.string.dbtn_iknow, new DialogCallback() {
            @Override
            public void onClick(c_2 dialog, int which) {

            }
        });

        NutDialog.create(nut, content, dialogBuilder).show(getSupportFragmentManager(), nut.id);
    }

    /**
     * This dialog uses a single positive acknowledge button rather than a negative one, and that
     * button stops the sound.
     */
    public void showOutOfRangeDialog(Nut nut) {
        String content = getString(R.string.nut_state_out_range, nut.name);

        DialogBuilder.Builder dialogBuilder = new DialogBuilder.Builder(this);

        dialogBuilder.setContentLayout(R.layout.dialog_content_circleimage);
        dialogBuilder.setCancelListener(this);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setAutoDismiss(true);
        dialogBuilder.setPositiveButton(R.string.dbtn_iknow, new DialogCallback() {
            @Override
            public void onClick(c_2 dialog, int which) {
                stopSoundFrom(DialogContainerActivity.this);
            }
        });

        NutDialog.create(nut, content, dialogBuilder).show(getSupportFragmentManager(), nut.id);
    }

    /**
     * The find-now button opens MapLocationActivity for this nut; neither button here stops the
     * sound.
     */
    public void showOtherFoundDialog(final Nut nut) {
        String content = getString(R.string.nut_state_other_found, nut.name);

        DialogBuilder.Builder dialogBuilder = new DialogBuilder.Builder(this);

        dialogBuilder.setContentLayout(R.layout.dialog_content_circleimage);
        dialogBuilder.setCancelListener(this);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setAutoDismiss(true);
        dialogBuilder.setNegativeButton(R.string.dbtn_iknow, new DialogCallback() {
            @Override
            public void onClick(c_2 dialog, int which) {

            }
        });
        dialogBuilder.setPositiveButton(R.string.dbtn_find_now, new DialogCallback() {
            @Override
            public void onClick(c_2 dialog, int which) {
                Intent intent = new Intent();
                intent.setClass(DialogContainerActivity.this, MapLocationActivity.class);
                intent.putExtra("nut", nut);

                startPage(intent);
            }
        });

        NutDialog.create(nut, content, dialogBuilder).show(getSupportFragmentManager(), nut.id);
    }

    /**
     * The nut is not declared final here because no callback captures it; the replace button only
     * needs the web address.
     */
    public void showLowBatteryDialog(Nut nut) {
        String content = getString(R.string.nut_state_low_battery, nut.name);

        DialogBuilder.Builder dialogBuilder = new DialogBuilder.Builder(this);

        dialogBuilder.setContentLayout(R.layout.dialog_content_circleimage);
        dialogBuilder.setCancelListener(this);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setAutoDismiss(true);
        dialogBuilder.setNegativeButton(R.string.dbtn_iknow, new DialogCallback() {
            @Override
            public void onClick(c_2 dialog, int which) {
                // do nothing
            }
        });
        dialogBuilder.setPositiveButton(R.string.dbtn_replace, new DialogCallback() {
            @Override
            public void onClick(c_2 dialog, int which) {
                Intent intent = new Intent();
                intent.setClass(DialogContainerActivity.this, JumpWebViewActivity.class);
                // The page address is the configured web base URL with the "/#/changeBattery"
                // route appended, passed to JumpWebViewActivity under the "URL" key.
                intent.putExtra("URL", AppConfig.WEB_URL + "/#/changeBattery");

                startPage(intent);
            }
        });

        NutDialog.create(nut, content, dialogBuilder).show(getSupportFragmentManager(), nut.id);
    }

    /**
     * This is the only dialog that sets a title. Its settings button opens
     * AlertModeSettingActivity with the nut, and neither button stops the sound.
     */
    public void showReconnectDialog(final Nut nut) {
        String content = getString(R.string.nut_state_reconnect, nut.name);

        DialogBuilder.Builder dialogBuilder = new DialogBuilder.Builder(this);

        dialogBuilder.setTitle(R.string.dtitle_reconnect);
        dialogBuilder.setContentLayout(R.layout.dialog_content_circleimage);
        dialogBuilder.setCancelListener(this);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setAutoDismiss(true);
        dialogBuilder.setNegativeButton(R.string.dbtn_iknow, new DialogCallback() {
            @Override
            public void onClick(c_2 dialog, int which) {
                // do nothing.
            }
        });
        dialogBuilder.setPositiveButton(R.string.action_settings, new DialogCallback() {
            @Override
            public void onClick(c_2 dialog, int which) {
                Intent intent = new Intent(DialogContainerActivity.this, AlertModeSettingActivity.class);
                intent.putExtra("nut", nut);

                startPage(intent);
            }
        });

        NutDialog.create(nut, content, dialogBuilder).show(getSupportFragmentManager(), nut.id);
    }

    /**
     * isInRegion only switches the message resource; the buttons are the same for both wordings.
     */
    public void showDisconnectDialog(final Nut nut, boolean isInRegion) {

        String content;
        if (isInRegion) {
            content = getString(R.string.dmsg_disconn_in_region, nut.name);
        } else {
            content = getString(R.string.nut_state_disconnect, nut.name);
        }
        DialogBuilder.Builder dialogBuilder = new DialogBuilder.Builder(this);

        dialogBuilder.setContentLayout(R.layout.dialog_content_circleimage);
        dialogBuilder.setCancelListener(this);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setAutoDismiss(true);

        // 这个提示第一次断开连接时才显示
        if (!SpUtils.isShown(this, "guide_alert_mode_tips")) {
            dialogBuilder.setNegativeButton(R.string.action_settings, new DialogCallback() {
                @Override
                public void onClick(c_2 dialog, int which) {
                    SpUtils.setShown(DialogContainerActivity.this, "guide_alert_mode_tips");

                    stopSoundFrom(DialogContainerActivity.this);

                    Intent intent = new Intent();
                    intent.setClass(DialogContainerActivity.this, AlertModeSettingActivity.class);
                    intent.putExtra("nut", nut);
                    startPage(intent);
                }
            });
        } else {
            dialogBuilder.setNegativeButton(R.string.dbtn_iknow, new DialogCallback() {
                @Override
                public void onClick(c_2 dialog, int which) {
                    stopSoundFrom(DialogContainerActivity.this);
                }
            });
        }

        // This button stops the sound first, then opens MapLocationActivity with the nut.
        dialogBuilder.setPositiveButton(R.string.dbtn_disconnect, new DialogCallback() {
            @Override
            public void onClick(c_2 dialog, int which) {
                stopSoundFrom(DialogContainerActivity.this);

                Intent intent = new Intent();
                intent.setClass(DialogContainerActivity.this, MapLocationActivity.class);
                intent.putExtra("nut", nut);

                startPage(intent);
            }
        });

        NutDialog.create(nut, content, dialogBuilder).show(getSupportFragmentManager(), nut.id);
    }

    /**
     * Static bridge used by the anonymous button callbacks; it forwards to sendStopSoundBroadcast
     * on the given activity.
     */
    public static void stopSoundFrom(DialogContainerActivity activity) {
        activity.sendStopSoundBroadcast();
    }

    /**
     * The Intent carries only the action string and no extras, so a receiver has to match on that
     * exact action.
     */
    public final void sendStopSoundBroadcast() {
        b.q.a.a_2.b(this).d(new Intent("com.wellelio.action.stop.play.sound"));
    }
}
