/*
 * Build-flavor hooks into third-party SDKs. They record AMap privacy consent and start a named
 * Firebase app for one channel. They also run the Play in-app review flow and show the rating
 * bottom sheet. The two flags report review and SDK support as always on.
 */
package com.wellelio.nutapp;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.services.core.ServiceSettings;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.wellelio.nutapp.ui.fragment.dialog.UserRatingBLDialog;
import com.wellelio.nutapp.util.GeneralUtil;

public class SdkBuildFlavorUtils {
    /**
     * Records privacy as both shown and agreed, without asking the user.
     */
    public static void updateAmapPrivacy(Context context) {
        AMapLocationClient.updatePrivacyShow(context, true, true);
        AMapLocationClient.updatePrivacyAgree(context, true);
        // AMap's search SDK (the geocoder) keeps its own record.
        ServiceSettings.updatePrivacyShow(context, true, true);
        ServiceSettings.updatePrivacyAgree(context, true);
    }

    /**
     * Runs only for a non-null context, the "wellelio" channel and when
     * GeneralUtil.shouldInitFirebase allows it. The app is registered under firebase_app_name, so
     * it is a named instance rather than the default app.
     */
    public static void initFirebase(Context context) {
        if (context != null && GeneralUtil.isChannel(context, "wellelio") && GeneralUtil.shouldInitFirebase(context)) {
            FirebaseOptions options = (new FirebaseOptions.Builder())
                    .setProjectId(context.getString(R.string.project_id))
                    .setApplicationId(context.getString(R.string.google_app_id))
                    .setApiKey(context.getString(R.string.google_api_key))
                    .build();
            FirebaseApp.initializeApp(context, options, context.getString(R.string.firebase_app_name));
        }
    }

    /**
     * The review flow is launched only when the request succeeded. The completion listener is empty, so
     * the outcome is ignored.
     */
    public static void onReviewFlowComplete(ReviewManager manager, Activity activity, Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            ReviewInfo reviewInfo = task.getResult();
            manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {

                }
            });
        }
    }

    public static void doNothing() {
    }

    /**
     * The request is asynchronous. Its callback continues in onReviewFlowComplete with the same
     * manager and activity.
     */
    public static void requestReview(Activity activity) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> task = manager.requestReviewFlow();
        task.addOnCompleteListener(task1 -> onReviewFlowComplete(manager, activity, task1));
    }

    public static void showRatingDialog(FragmentManager manager) {
        UserRatingBLDialog dialog = UserRatingBLDialog.newInstance();
        // doNothing serves as the dismiss listener, so closing the sheet has no effect.
        dialog.setDismissListener(SdkBuildFlavorUtils::doNothing).showBottomSheet(manager);
    }

    public static boolean isReviewSupported() {
        return true;
    }

    public static boolean isSdkEnabled() {
        return true;
    }
}
