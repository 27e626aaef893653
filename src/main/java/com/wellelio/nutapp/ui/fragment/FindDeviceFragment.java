/*
 * Shows one Nut's signal on a radar and lets the user ring it from the phone. onCreateView takes
 * the Nut from FindDeviceActivity, and bindNut maps its range state to a radar ratio, an avatar
 * trick type and status text. The ring button goes through toggleRingState, which tells the
 * activity the find mode and starts or stops a 20-second resend loop on a main-thread handler;
 * when ringing stops, it reports a stats event with the elapsed time. The ringing flag, startTime
 * and nut are shared by these paths, and the button is disabled after each toggle until the host
 * re-enables it.
 */
package com.wellelio.nutapp.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.widget.RadarView;
import com.wellelio.nutapp.ui.common.widget.TrickCircleImageView;
import com.wellelio.nutapp.ui.device.FindDeviceActivity;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.PrefUtils;

import java.util.HashMap;
import java.util.Map;

public class FindDeviceFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = FindDeviceFragment.class.getSimpleName();

    private View rootView;
    private RadarView radarView;
    private TrickCircleImageView avatarView;
    private TextView statusText;
    private TextView extraStatusText;

    private ImageView ringStatusView;

    private boolean ringing = false;
    /**
     * Bound to the main looper, so the resend loop runs on the UI thread alongside the view
     * updates.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stamped when ringing starts and read when it stops, so a reported duration covers one ring
     * session.
     */
    private long startTime;
    private Nut nut;

    // Re-sends the find mode to the activity every 20 seconds while ringing
    private Runnable ringCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (ringing) {
                setActivityRinging(ringing);
            }
            // The runnable reschedules itself even when ringing is false, so the loop keeps
            // running until stopRingCheck removes it.
            handler.postDelayed(ringCheckRunnable, 20000);
        }
    };

    public static FindDeviceFragment newInstance() {
        FindDeviceFragment fragment = new FindDeviceFragment();
        return fragment;
    }

    /**
     * Schedules only the first run; later runs come from the runnable posting itself.
     */
    private void startRingCheck(){
        try{
            handler.postDelayed(ringCheckRunnable, 20000);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends one count event and one duration event with the same params. A null nut or type is
     * sent as the text "Null", and the id is turned into a string by concatenation.
     */
    private void reportFindEvent(Nut nut, long startTime){
        long time = CalendarUtils.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("key_device_id", nut != null ? "" + nut.id : "Null");
        params.put("key_device_type", nut != null && nut.category != null ? nut.category : "Null");
        params.put("key_hour_period", NutTrackerApplication.getInstance().getStatsApi().getHourOfDay());
        NutTrackerApplication.getInstance().getStatsApi().trackEvent("event_phone_find_device", params);
        NutTrackerApplication.getInstance().getStatsApi().trackEventDuration("event_phone_find_device_duration", params, startTime, time);
    }

    /**
     * removeCallbacks drops every pending post of this runnable, which ends the self-rescheduling
     * loop.
     */
    private void stopRingCheck(){
        try{
            handler.removeCallbacks(ringCheckRunnable);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The flag flips first so that setActivityRinging sends the new state. Example: starting from
     * not ringing, the flag becomes true, the activity gets true, the button shows the stop icon,
     * the loop starts and startTime is stamped. The next toggle sends false, swaps the icon back,
     * ends the loop and reports the duration since that stamp.
     */
    private void toggleRingState(){
        ringing = !ringing;

        setActivityRinging(ringing);

        if(ringing){
            // The trick type is switched to 3 only when ringing starts, and back to 6 on stop only
            // if it is still 3, so a type set by bindNut in between is kept.
            if(avatarView.getTrickType() != 3){
                avatarView.setTrickType(3);
            }
            ringStatusView.setImageResource(R.drawable.btn_call_ring_stop);

            startRingCheck();
            startTime = CalendarUtils.currentTimeMillis();
            checkRingPermission();
        }else {
            if(avatarView.getTrickType() == 3){
                avatarView.setTrickType(6);
            }
            ringStatusView.setImageResource(R.drawable.btn_call_ring);

            stopRingCheck();
            reportFindEvent(nut, startTime);
        }

        // Runs in both directions, so the button stays disabled after every toggle until
        // setRingEnabled(true) is called from outside this class.
        setRingEnabled(false);
    }

    /**
     * Counts each ring start in preferences. The activity's initSdkBuildFlavor is called only on
     * exactly the third count, and only if PrefUtils reports the rating pop as due; counts past 3
     * never trigger it again here.
     */
    private void checkRingPermission() {
        BaseActivity activity = (FindDeviceActivity) getActivity();
        if (activity == null)
            return;
        int count = PrefUtils.incrementRatingFindCount(activity, 1);
        if (count == 3 && PrefUtils.isRatingPopDue(activity)) {
            activity.initSdkBuildFlavor();
        }
    }

    /**
     * A null argument leaves the previous nut and UI untouched. There are three cases: in range,
     * it uses the radar ratio and a near, moderate or far label plus the distance; out of range
     * but nearby, it uses the ratio, trick type 7 and the nearby label; otherwise it uses ratio 0,
     * trick type 4 and the nut's own status text.
     */
    public void bindNut(Nut nut) {
        if (nut == null) {
            return;
        }
        this.nut = nut;
        float ratio = 0;

        String status = "";
        String extra = "";

        MyImageLoader.showNutImage(avatarView, nut);

        if (nut.isInRange()) {
            ratio = nut.getRadarRatio();

            // Leaving the nearby or disconnected state resets the avatar to type 6; any other
            // current type, such as 3 while ringing, is left alone.
            if (avatarView.getTrickType() == 7 || avatarView.getTrickType() == 4) {
                avatarView.setTrickType(6);
            }

            if (nut.isNear()) {
                status = getString(R.string.home_nut_status_near);
            } else if (nut.isModerate()) {
                status = getString(R.string.home_nut_status_moderate);
            } else {
                status = getString(R.string.home_nut_status_far);
            }
            extra = getString(R.string.nut_detail_status_distance) + " " + nut.getDistanceText();
        } else {
            if (nut.isNearby()) {
                ratio = nut.getRadarRatio();
                if (avatarView.getTrickType() != 7) {
                    avatarView.setTrickType(7);
                }
                status = getString(R.string.home_nut_status_nearby);
                extra = getString(R.string.nut_detail_status_distance) + " " + nut.getDistanceText();
            } else {
                ratio = 0;
                if (avatarView.getTrickType() != 4) {
                    avatarView.setTrickType(4);
                }
                status = getString(R.string.home_nut_status_disconnect);
                extra = nut.getStatusText(getActivity());
            }

        }

        // The views are null-checked because bindNut is public and can be called outside
        // onCreateView.
        if (radarView != null)
            radarView.setRatio(ratio);
        if (statusText != null)
            statusText.setText(status);
        if (extraStatusText != null)
            extraStatusText.setText(extra);

        // Reapplies the ring icon from the current flag, so a rebind keeps the icon in step with
        // the ringing state.
        if (ringStatusView != null) {
            ringStatusView.setImageResource(ringing ? R.drawable.btn_call_ring_stop : R.drawable.btn_call_ring);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_device_ring_status:
                toggleRingState();
                break;

            // Ringing is stopped before leaving. The back press is delayed 400 ms and is skipped
            // if the fragment has detached by then.
            case R.id.bt_find_device_finish:
                stopFinding();
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FindDeviceActivity activity = (FindDeviceActivity) getActivity();
                        if(activity != null){
                            activity.onBackPressed();
                        }
                    }
                }, 400);
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_find_device, container, false);
        radarView = rootView.findViewById(R.id.rv_signal_radar);
        avatarView = rootView.findViewById(R.id.civ_avatar);
        statusText = rootView.findViewById(R.id.tv_device_status);
        extraStatusText = rootView.findViewById(R.id.tv_device_extra_status);

        rootView.findViewById(R.id.bt_find_device_finish).setOnClickListener(this);

        ringStatusView = rootView.findViewById(R.id.iv_device_ring_status);
        ringStatusView.setOnClickListener(this);

        // The Nut comes from the hosting activity, and the cast means this fragment must be hosted
        // by FindDeviceActivity.
        FindDeviceActivity activity = (FindDeviceActivity) getActivity();
        if(activity != null) {
            bindNut(activity.nut);
        }
        return rootView;
    }

    /**
     * Ends the resend loop so the handler stops posting once the views are gone.
     */
    @Override
    public void onDestroyView() {
        stopRingCheck();
        super.onDestroyView();
    }

    /**
     * Toggling only when ringing is what sends the stop to the activity and reports the event; the
     * stopRingCheck that follows is harmless if the toggle already removed the callback.
     */
    public void stopFinding(){
        if(ringing){
            toggleRingState();
        }

        stopRingCheck();
    }

    private void setActivityRinging(boolean ring) {
        FindDeviceActivity activity = (FindDeviceActivity) getActivity();
        if (activity != null) {
            activity.sendFindMode(ring);
        }
    }

    public void setRingEnabled(boolean enabled) {
        if (ringStatusView != null) {
            ringStatusView.setEnabled(enabled);
        }
    }

    /**
     * Public entry point that lets the host flip the ring state, with the same effects as tapping
     * the button.
     */
    public void toggleRing(){
        toggleRingState();
    }
}
