/*
 * Shows a fixed list of pairing guides, one per tracker model plus a trailing catch-all row, and
 * sends the user on to either a guide detail screen or a QR capture screen. onCreate fills
 * pairGuideItems before the RecyclerView adapter is built over that same list, and the click
 * handler later reads the list by position. Any result that comes back from the detail or capture
 * screen is passed straight up to this activity's caller, and this screen then closes. The menu
 * action checks location permission first. Only once it is held does it post the capture launch
 * and a stats event to the main-thread handler.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.PairGuideItem;
import com.wellelio.nutapp.qrcode.CaptureActivity;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;
import com.wellelio.nutapp.ui.common.widget.SimpleDividerItemDecoration;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.TargetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PairGuideListActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);
        setActionBarTitleRes(R.string.home_add_bind);
        // Bound to the main looper so the delayed capture launch in scheduleDelayedActions runs on
        // the UI thread. It must exist before any menu tap can reach scheduleDelayedActions, which
        // is why it is created here.
        handler = new Handler(Looper.getMainLooper());
        // The list must be filled before setupRecyclerView, because the adapter is built over this
        // same ArrayList and shows whatever it holds.
        loadGuideItems();
        setupRecyclerView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_user, menu);
        MenuItem addMenuItem = menu.findItem(R.id.action_add_user);
        if (addMenuItem != null) {
            // The add action stays in the inflated menu and is only hidden unless
            // TargetUtils.showAddUserMenu allows it, so onOptionsItemSelected can still match its
            // id.
            addMenuItem.setVisible(TargetUtils.showAddUserMenu(this));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_user) {
            // Goes through the permission check rather than opening the scanner directly.
            ensureLocationAndPair();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the capture request and 101 the guide detail request. In both cases the child's
        // result code and data are forwarded unchanged and this list closes, so the caller sees
        // the child's outcome as if it came from here.
        if (requestCode == 100) {
            this.setResult(resultCode, data);
            this.finish();
        } else if (requestCode == 101) {
            this.setResult(resultCode, data);
            this.finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Either request code retries the pairing flow, but only when every requested permission
        // was granted. A partial or full denial leaves the screen as it is, and the user must tap
        // the action again.
        if (requestCode == 110 || requestCode == 111) {
            if (GeneralUtil.allPermissionsGranted(results)) {
                ensureLocationAndPair();
            }
        }
    }

    /**
     * Waits 600 ms on the main thread, then launches the scanner and logs the stats event. Nothing
     * is posted while handler is null. An exception from either step is printed rather than
     * thrown, and because both calls share one try block, a failure in openCaptureActivity also
     * skips the stats event.
     */
    private void scheduleDelayedActions() {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        openCaptureActivity();
                        trackAddMemberEventDetails();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 600L);
        }
    }

    /**
     * Open preview view from here.
     */
    private void openCaptureActivity() {
        Intent intent = new Intent(this, CaptureActivity.class);
        // Request code 100 ties the scanner's result to the branch in onActivityResult that
        // forwards it and finishes.
        this.startActivityForResultWithTransition(intent, 100);
    }

    private void openGuideDetail(@NonNull PairGuideItem pairGuideItem) {
        Intent intent = new Intent(this, PairGuideDetailActivity.class);
        // Only title, subtitle and image are passed on. The catch-all row never reaches here
        // because the click listener handles it separately.
        intent.putExtra("title", pairGuideItem.title);
        intent.putExtra("subtitle", pairGuideItem.subtitle);
        intent.putExtra("image_res_id", pairGuideItem.imageResId);
        this.startActivityForResultByDirection(intent, 101);
    }

    /**
     * Rows appear in the order they are added here, and a click position indexes straight into
     * this list. Every model row shares the tip1/desc1 text pair except the one built as item4,
     * which uses tip2 and desc2.
     */
    private void loadGuideItems() {
        PairGuideItem item7 = new PairGuideItem();
        item7.iconRes = R.drawable.img_pair_guide_list7;
        item7.name = "Nutale Pro";
        item7.title = getString(R.string.pair_guide_turn_on_tip1);
        item7.subtitle = getString(R.string.pair_guide_turn_on_desc1);
        item7.imageResId = R.drawable.img_pair_guide_7;
        pairGuideItems.add(item7);

        PairGuideItem item6 = new PairGuideItem();
        item6.iconRes = R.drawable.img_pair_guide_list6;
        item6.name = "Nut Mate";
        item6.title = getString(R.string.pair_guide_turn_on_tip1);
        item6.subtitle = getString(R.string.pair_guide_turn_on_desc1);
        item6.imageResId = R.drawable.img_pair_guide_6;
        pairGuideItems.add(item6);

        PairGuideItem item1 = new PairGuideItem();
        item1.iconRes = R.drawable.img_pair_guide_list1;
        item1.name = "Nutale Focus";
        item1.title = getString(R.string.pair_guide_turn_on_tip1);
        item1.subtitle = getString(R.string.pair_guide_turn_on_desc1);
        item1.imageResId = R.drawable.img_pair_guide_1;
        pairGuideItems.add(item1);

        PairGuideItem item2 = new PairGuideItem();
        item2.iconRes = R.drawable.img_pair_guide_list2;
        item2.name = "Nut 3";
        item2.title = getString(R.string.pair_guide_turn_on_tip1);
        item2.subtitle = getString(R.string.pair_guide_turn_on_desc1);
        item2.imageResId = R.drawable.img_guideline_binding1;
        pairGuideItems.add(item2);

        PairGuideItem item3 = new PairGuideItem();
        item3.iconRes = R.drawable.img_pair_guide_list3;
        item3.name = "Nut 2";
        item3.title = getString(R.string.pair_guide_turn_on_tip1);
        item3.subtitle = getString(R.string.pair_guide_turn_on_desc1);
        item3.imageResId = R.drawable.img_pair_guide_3;
        pairGuideItems.add(item3);

        PairGuideItem item4 = new PairGuideItem();
        item4.iconRes = R.drawable.img_pair_guide_list4;
        item4.name = "Nut Mini";
        item4.title = getString(R.string.pair_guide_turn_on_tip2);
        item4.subtitle = getString(R.string.pair_guide_turn_on_desc2);
        item4.imageResId = R.drawable.img_pair_guide_4;
        pairGuideItems.add(item4);

        PairGuideItem item5 = new PairGuideItem();
        item5.iconRes = R.drawable.img_pair_guide_list5;
        item5.name = "Nut find";
        item5.title = getString(R.string.pair_guide_turn_on_tip1);
        item5.subtitle = getString(R.string.pair_guide_turn_on_desc1);
        item5.imageResId = R.drawable.img_pair_guide_5;
        pairGuideItems.add(item5);

        // The last row has only an icon and a localized name, with no title, subtitle or image.
        // The click listener recognizes it by name and never opens a detail screen for it.
        PairGuideItem itemOthers = new PairGuideItem();
        itemOthers.iconRes = R.drawable.img_pair_guide_list_others;
        itemOthers.name = getString(R.string.global_text_others);

        pairGuideItems.add(itemOthers);
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemDecoration itemDecoration = new SimpleDividerItemDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);

        MultiItemTypeAdapter adapter = new CommonAdapter<PairGuideItem>(this, R.layout.item_list_pair_guide, pairGuideItems) {
            @Override
            public void convert(ViewHolder holder, PairGuideItem item, int position) {
                try {
                    // A failed icon load is swallowed so that the name below is still set for that
                    // row.
                    holder.setImageResource(R.id.civ_avatar, item.iconRes);
                } catch (Exception e) {
                    // ignored
                }
                holder.setText(R.id.tv_pair_guide_name, item.name);
            }
        };
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Positions outside pairGuideItems are ignored, so an index past the last guide
                // does nothing.
                if (getPairGuideItems() != null && position >= 0 && position < getPairGuideItems().size()) {
                    PairGuideItem item = getPairGuideItems().get(position);
                    // The catch-all row is recognized by comparing its name with the same
                    // localized string it was built from, so a model whose name matched that text
                    // would be treated the same way. It returns RESULT_OK with pair_type set to
                    // that name and leaves through onBackPressed instead of opening a guide.
                    if (getString(R.string.global_text_others).equals(item.name)) {
                        Intent data = new Intent();
                        data.putExtra("pair_type", item.name);
                        setResult(RESULT_OK, data);
                        PairGuideListActivity.this.onBackPressed();
                    } else {
                        openGuideDetailFromList(item);
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        // With the footer enabled, the wrapper rather than the plain adapter is set on the list.
        if (TargetUtils.showPairGuideFooter(this)) {
            HeaderAndFooterWrapper footerAndHeaderWrapper = new HeaderAndFooterWrapper(adapter);
            View footerView = View.inflate(this, R.layout.view_pair_guide_footer, null);
            // The click handler and the full-width, wrap-content layout params are applied only
            // when the inflated root is a FrameLayout. Any other root is still added as a footer
            // but does nothing on tap.
            if (footerView instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) footerView;
                frameLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
                frameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String smsNumber = TargetUtils.getSmsNumber(PairGuideListActivity.this);
                        // An empty or missing number means no SMS is sent.
                        if (!TextUtils.isEmpty(smsNumber)) {
                            GeneralUtil.sendSms(PairGuideListActivity.this, smsNumber);
                        }
                    }
                });
            }
            footerAndHeaderWrapper.addFooterView(footerView);
            recyclerView.setAdapter(footerAndHeaderWrapper);
        } else {
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Pairing starts only once location permission is held. Otherwise permission is requested with
     * code 110, and onRequestPermissionsResult calls back in here after a full grant.
     */
    private void ensureLocationAndPair() {
        boolean isLocationOn = GeneralUtil.hasLocationPermission(this);
        if (isLocationOn) {
            scheduleDelayedActions();
        } else {
            GeneralUtil.requestLocationPermission(this, 110);
        }
    }

    private void trackAddMemberEventDetails() {
        // Both flags are reported as value_on or value_off. For example, a phone with location
        // enabled but no network yields key_location_status=value_on and
        // key_network_status=value_off.
        String locationStatus = GeneralUtil.isLocationEnabled(this) ?
                "value_on" : "value_off";
        String networkStatus = !GeneralUtil.isNetworkConnected(this) ?
                "value_off" : "value_on";
        Map<String, String> eventDetails = new HashMap<>();
        eventDetails.put("key_location_status", locationStatus);
        eventDetails.put("key_network_status", networkStatus);
        // The hour period comes from the stats API itself. It is sent as key_hour_period alongside
        // the two status flags under event_member_add.
        String indexPageTitle = NutTrackerApplication.getInstance().getStatsApi().getHourOfDay();
        eventDetails.put("key_hour_period", indexPageTitle);
        NutTrackerApplication.getInstance().getStatsApi().trackEvent("event_member_add", eventDetails);
    }

    private void openGuideDetailFromList(PairGuideItem pairGuideItem) {
        openGuideDetail(pairGuideItem);
    }

    private ArrayList<PairGuideItem> getPairGuideItems() {
        return pairGuideItems;
    }

    private Handler handler;
    private ArrayList<PairGuideItem> pairGuideItems = new ArrayList<>();
}
