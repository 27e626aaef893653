/*
 * Tests the dialog DialogBoxForPushActivity shows for a push message, and what its positive button
 * does. The show helper passes a dialog type and a CommonPushMsg as intent extras and builds the
 * activity through Robolectric. It then idles the main looper so the dialog fragment is attached
 * before dialogOf looks it up by its "baseDialog" tag. The share test checks that the message
 * names the sender and that the button finishes the activity. The logout test checks that the
 * button starts NutTrackerService with the logout action and opens MainActivity.
 */
package com.wellelio.nutapp.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.CommonPushMsg;
import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dialogs the service shows for push messages. */
@RunWith(RobolectricTestRunner.class)
public class DialogBoxForPushActivityTest {

    static DialogBoxForPushActivity show(int type, CommonPushMsg msg) {
        Intent intent = new Intent(NutTrackerApplication.getInstance(), DialogBoxForPushActivity.class)
                .putExtra("type", type).putExtra("push_msg", msg);
        DialogBoxForPushActivity box = Robolectric.buildActivity(DialogBoxForPushActivity.class, intent).setup().get();
        // Runs the work queued while the activity was set up, so a dialog committed through a
        // posted fragment transaction is already in the fragment manager when the test looks for
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return box;
    }

    static DialogFragment dialogOf(DialogBoxForPushActivity box) {
        // findFragmentByTag gives null when no fragment carries the tag, so a dialog that was
        // never shown fails here or at the next getDialog call.
        return (DialogFragment) box.getSupportFragmentManager().findFragmentByTag("baseDialog");
    }

    @Test
    public void aShareMessageNamesWhoSentItAndClosesWithTheDialog() {
        CommonPushMsg msg = new CommonPushMsg();
        msg.fromUserName = "Anna";
        DialogBoxForPushActivity box = show(DialogBoxForPushActivity.TYPE_SHARE_CANCELLED, msg);
        DialogFragment dialog = dialogOf(box);
        assertEquals("Anna stopped sharing a tracker with you",
                ((TextView) dialog.getDialog().findViewById(R.id.tv_message)).getText().toString());
        // The positive button lives in the dialog's own view tree, so it is found through the
        // Dialog and not the activity.
        dialog.getDialog().findViewById(R.id.btn_positive).performClick();
        // Lets any work posted by the click handler run before the activity's finishing state is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(box.isFinishing());
    }

    @Test
    public void signedInElsewhereLogsOut() {
        DialogBoxForPushActivity box = show(DialogBoxForPushActivity.TYPE_LOGOUT, new CommonPushMsg());
        dialogOf(box).getDialog().findViewById(R.id.btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the earliest started service intent not yet consumed, which must be the logout
        // request sent to NutTrackerService.
        Intent service = shadowOf(box).getNextStartedService();
        assertEquals(NutTrackerService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.wellelio.action.logout", service.getAction());
        assertEquals(MainActivity.class.getName(), shadowOf(box).getNextStartedActivity().getComponent().getClassName());
    }
}
