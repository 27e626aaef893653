/*
 * Opens a location in an installed map app. onCreate reads the title and coordinates from the
 * arguments, builds a geo: view intent and asks the package manager which activities can handle
 * it. With no match it shows a toast and dismisses; with exactly one it launches that app and
 * dismisses; with more it leaves the dialog to list them. onCreateView lists resolveInfos through
 * ResolveInfoAdapter. A tapped row goes through openWithResolveInfo and launchMapApp, which may
 * convert the coordinates for each package before launching.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.bingerz.android.geopoint.GeoPoint;
import cn.bingerz.android.geopoint.Utils.GeoPointUtil;

import com.wellelio.nutapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapChooseBLDialog extends BottomListDialog {
    /**
     * Filled in onCreate and read by the adapter and by row clicks. It must be set before
     * onCreateView sizes the list.
     */
    public List<ResolveInfo> resolveInfos = new ArrayList<>();

    public static MapChooseBLDialog newInstance(Bundle bundle) {
        MapChooseBLDialog dialog = new MapChooseBLDialog();
        dialog.withArguments(bundle);
        return dialog;
    }

    public String title;
    public double latitude;
    public double longitude;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString("title");
            // Missing keys read as 0.0 for the coordinates and null for the title.
            latitude = bundle.getDouble("latitude");
            longitude = bundle.getDouble("longitude");
        }

        // Without an activity no query runs and resolveInfos stays the empty list, so the list
        // shows no rows.
        Context context = getActivity();
        if (context == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, buildGeoUri(title, latitude, longitude));
        resolveInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfos == null || resolveInfos.isEmpty()) {
            Toast.makeText(context, R.string.map_app_no_detected, Toast.LENGTH_SHORT).show();
            dismissAllowingStateLoss();
        } else if (resolveInfos.size() == 1) {
            // A single candidate is opened directly, without showing a choice.
            openWithResolveInfo(resolveInfos.get(0));
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_content_map_choose, null);

        RecyclerView list = view.findViewById(R.id.rv_list);

        FragmentActivity context = getActivity();
        if (context != null) {
            ResolveInfoAdapter adapter = new ResolveInfoAdapter(context);
            list.setLayoutManager(new LinearLayoutManager(context));
            list.setAdapter(adapter);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The height is fixed at 65dp per app. For example, 3 apps at density 3.0 give 195 *
            // 3.0 + 0.5 = 585.5, which is truncated to 585 px.
            params.height = dpToPx(context, 65 * resolveInfos.size());
            list.setLayoutParams(params);
        }

        return view;
    }

    public final int dpToPx(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds a positive value to the nearest pixel instead of
        // truncating it down.
        return (int) (dpValue * scale + 0.5f);
    }

    public final Uri buildGeoUri(String title, double latitude, double longitude) {
        // Locale.ENGLISH keeps a dot as the decimal separator. %f prints six decimals, so 22.5,
        // 113.9 and "Home" give geo:0,0?q=22.500000,113.900000(Home); a null title prints as null.
        return Uri.parse(String.format(Locale.ENGLISH, "geo:0,0?q=%f,%f(%s)", latitude, longitude, title));
    }

    public final double[] convertCoordinates(String packageName, double latitude, double longitude) {
        // The input pair is returned unchanged in three cases: the package name is empty,
        // GeoPoint.isInChina returns false for the coordinates, or the package name contains the substring
        // checked below. Otherwise GeoPointUtil.wgs84ToGcj02 supplies the pair.
        double[] latLng = {latitude, longitude};

        if (packageName == null || packageName.isEmpty()) {
            return latLng;
        }

        if (!GeoPoint.isInChina(latitude, longitude)) {
            return latLng;
        }

        if (packageName.contains("BaiduMap")) {
            return latLng;
        }

        return GeoPointUtil.wgs84ToGcj02(latitude, longitude);

    }

    public final void openWithResolveInfo(ResolveInfo resolveInfo) {

        // Uses the fields loaded in onCreate, not values from the row.
        launchMapApp(resolveInfo, title, latitude, longitude);

    }

    public final void launchMapApp(ResolveInfo resolveInfo, String title, double latitude, double longitude) {
        if (resolveInfo == null) {
            return;
        }

        // The coordinates are converted for this particular package before the URI is built, so
        // the same location can reach different apps as different numbers.
        String packageName = resolveInfo.activityInfo.packageName;
        double[] latLng = convertCoordinates(packageName, latitude, longitude);
        double latitude1 = latLng[0];
        double longitude1 = latLng[1];
        Context context = getActivity();
        if (context != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, buildGeoUri(title, latitude1, longitude1));
            // The app's own launch intent is reused with the geo action and data, so the URI goes
            // to that package's launcher entry. A package without a launch intent is not started
            // at all.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                try {
                    launchIntent.setAction(intent.getAction());
                    launchIntent.setData(intent.getData());
                    startActivity(launchIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class ResolveInfoAdapter extends RecyclerView.Adapter<ResolveInfoAdapter.ResolveInfoViewHolder> {
        public Context context;

        public ResolveInfoAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public ResolveInfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_list_map, parent, false);
            return new ResolveInfoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ResolveInfoViewHolder holder, int position) {
            // Rows map one to one onto resolveInfos by position.
            ResolveInfo resolveInfo = resolveInfos.get(position);
            holder.iconView.setImageDrawable(resolveInfo.loadIcon(context.getPackageManager()));
            holder.nameView.setText(resolveInfo.loadLabel(context.getPackageManager()));
        }

        @Override
        public int getItemCount() {
            return resolveInfos == null ? 0 : resolveInfos.size();
        }

        public class ResolveInfoViewHolder extends RecyclerView.ViewHolder {
            public ImageView iconView;
            public TextView nameView;

            public ResolveInfoViewHolder(@NonNull View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.iv_map_icon);
                nameView = itemView.findViewById(R.id.tv_map_name);
                itemView.setOnClickListener(this::onItemClick);
            }

            private void onItemClick(View view) {
                // Launches the app for the row's adapter position, then dismisses whether or not the
                // launch succeeded.
                openWithResolveInfo(resolveInfos.get(getBindingAdapterPosition()));
                dismissAllowingStateLoss();
            }
        }
    }
}
