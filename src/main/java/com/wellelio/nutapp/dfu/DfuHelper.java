/*
 * Downloads a firmware file in the background behind a progress dialog, then offers to start the
 * firmware update or to retry if the download failed. downloadFirmware builds a target path in the
 * download directory and starts FirmwareDownloadTask. The task adds the progress dialog before it
 * runs and feeds it progress updates. When the download finishes, it dismisses the dialog, stores
 * the file path on the firmware and opens the start or retry dialog. If the user dismisses the
 * progress dialog, the task is cancelled, drops its references, and has any partial file deleted.
 */
package com.wellelio.nutapp.dfu;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.DownloadProcessDialogFragment;
import com.wellelio.nutapp.util.FileUtils;
import com.wellelio.nutapp.util.PrefUtils;

import java.io.File;

import timber.log.Timber;

public class DfuHelper {

    /**
     * Private so the class is only used through its static methods.
     */
    private DfuHelper() {

    }

    /**
     * Downloads the firmware file and then offers to start the DFU.
     *
     * @param activity        host activity
     * @param position        position passed on when the firmware is saved
     * @param firmware        firmware info
     * @param buttonListener  listener of the start and retry buttons
     */
    public static void downloadFirmware(FragmentActivity activity, int position,
                                        Firmware firmware, BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener buttonListener) {
        // The preference is set before the download, so it is true whether or not the download
        // succeeds.
        PrefUtils.setDeviceShowDfu(activity, true);
        // For example, a url ending in "/fw/app_v2.zip" gives "app_v2.zip", which is saved as
        // "<downloadDir>/app_v2.zip".
        String firmFileName = Uri.parse(firmware.url).getLastPathSegment();
        String filePath = FileUtils.getDownloadDir(activity) + "/" + firmFileName;
        FirmwareDownloadTask task = new FirmwareDownloadTask(activity, firmware, position, buttonListener);
        // The thread pool lets this download run alongside other AsyncTasks instead of waiting in
        // the default serial queue; url and target path are passed in that order.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firmware.url, filePath);
    }

    /**
     * The task is also the dismiss listener of its own progress dialog, so closing that dialog
     * stops the download.
     */
    public static class FirmwareDownloadTask extends DownloadFirmwareAsyncTask
            implements BaseDialogFragment.MyDialogInterface.OnDialogDismissListener {
        public FragmentActivity activity;
        public Firmware firmware;
        public int position;
        public DownloadProcessDialogFragment progressDialog;

        public BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener buttonListener;

        public FirmwareDownloadTask(FragmentActivity activity, Firmware firmware,
                                    int position, BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener buttonListener) {
            this.activity = activity;
            this.firmware = firmware;
            this.position = position;
            this.progressDialog = new DownloadProcessDialogFragment();
            this.buttonListener = buttonListener;
            // Registering here means any dismissal before onPostExecute clears the listener counts
            // as the user cancelling.
            progressDialog.setDismissListener(this);
        }

        @Override
        public void onCancelled(String s) {
            // With a non-empty path, the partial file is deleted and localPath is cleared and
            // saved at position, so a half-written file is not taken as downloaded.
            if (!TextUtils.isEmpty(s)) {
                File file = new File(s);
                file.delete();
                if (firmware != null) {
                    firmware.localPath = "";
                    ProductDataHelper.getInstance().updateFirmware(position, firmware);
                }
            }
        }

        @Override
        public void onPostExecute(String filePath) {
            super.onPostExecute(filePath);
            // After a cancel, onDialogDismiss has already set progressDialog and activity to null,
            // so nothing below may run.
            if (this.isCancelled()) {
                return;
            }
            // A finished download is not a user's cancel: onDialogDismiss must not clear the task.
            progressDialog.setDismissListener(null);
            progressDialog.dismissAllowingStateLoss();
            // Success is judged only by a file existing at the returned path.
            File file = new File(filePath);
            if (file.exists() && firmware != null) {
                firmware.localPath = filePath;
                ProductDataHelper.getInstance().updateFirmware(position, firmware);
                // buttonListener serves both the start button here and the retry button below, so
                // it must handle both cases.
                DfuHelper.showDfuDialog(activity, firmware.version, buttonListener);
            } else {
                DfuHelper.showDownloadFailedDialog(activity, buttonListener);
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The same guard applies, since progressDialog is null after a cancel.
            if (this.isCancelled()) {
                return;
            }
            // Only the first progress value is logged and shown.
            Timber.i("download firmware progress is %s", values[0]);
            progressDialog.setProgress(values[0]);
        }

        @Override
        public void onDialogDismiss(DialogFragment dialog) {
            // cancel(true) may interrupt the worker thread, and nulling the fields stops the
            // running task from keeping the activity and its dialog alive.
            this.cancel(true);
            this.buttonListener = null;
            this.activity = null;
            this.progressDialog = null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // If the task was cancelled before it started, no progress dialog is shown.
            if (this.isCancelled()) {
                return;
            }
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // commitAllowingStateLoss avoids an exception when the activity state is already
            // saved, at the risk of the dialog not being restored.
            fragmentTransaction.add(progressDialog, "download_progress");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public static void showDfuDialog(FragmentActivity activity, String version,
                                     BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener listener) {
        // When activity is null, no dialog is shown.
        if (activity != null) {
            new BaseDialogFragment.Builder(activity)
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(false)
                    .setTitle(activity.getString(R.string.dfu_title))
                    .setMessage(activity.getString(R.string.dmsg_dfu_tips, version))
                    .setPositiveButton(R.string.dbtn_start_dfu, listener)
                    .setNegativeButton(R.string.dbtn_cancel, null)
                    .build().showWithTag(activity, "dfu");
        }
    }

    public static void showDownloadFailedDialog(FragmentActivity activity,
                                                BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener listener) {
        if (activity != null) {
            new BaseDialogFragment.Builder(activity)
                    .setTitle(R.string.download_failed)
                    .setMessage(R.string.dmsg_dfu_download_failed_tips)
                    .setPositiveButton(R.string.dbtn_retry, listener)
                    .setNegativeButton(R.string.dbtn_cancel, null)
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .build().showWithTag(activity, "download_failed");
        }
    }
}
