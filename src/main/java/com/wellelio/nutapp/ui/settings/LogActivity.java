/*
 * Shows one log file: the list starts with a single row holding the file name, and a background
 * task reads the file and puts its text in the row after it. For the "app_status_record" file the
 * task also appends the Wi-Fi and GPS percent results from the database. The send menu item shares
 * the loaded text, cut to 102400 characters, through the system chooser.
 */
package com.wellelio.nutapp.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.PercentResult;
import com.wellelio.nutapp.service.DatabaseManager;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.ProgressDialogFragment;
import com.wellelio.nutapp.util.FileUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Log 日志。
 */
public class LogActivity extends BaseActivity {

    /**
     * Name of the file to read, from the "fileName" extra; a blank name leaves the screen without
     * a list.
     */
    public String fileName;
    public DatabaseManager databaseManager;
    /**
     * Row 0 holds the file name and row logIndex holds the loaded content once present.
     */
    public List<String> logLines = new ArrayList<>();
    /**
     * Set to 1 by setupList, the index where the loaded text is stored.
     */
    public int logIndex = 0;
    public CommonAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);

        Intent intent = getIntent();
        // Only the title and file name extras are read; if the name is blank the adapter stays
        // null and the list is never set up.
        intent = finishIfNull(intent);
        setActionBarTitleText(intent.getStringExtra("title"));
        fileName = intent.getStringExtra("fileName");
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        setupList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_send) {
            shareLog();
        }
        // The send item still falls through to the base handling after sharing.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Created lazily on first use; if construction throws, null is returned and the next call
     * tries again.
     */
    public final DatabaseManager obtainDatabaseManager() {
        if (databaseManager == null) {
            try {
                databaseManager = new DatabaseManager(NutTrackerApplication.getInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return databaseManager;
    }

    /**
     * Reads the file off the main thread and writes the result into logLines on the main thread.
     */
    public class LoadLogTask extends AsyncTask<String, Void, String> {
        public WeakReference<Activity> activityRef;

        public LoadLogTask(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            LoadingDialogFragment.showLoading(LogActivity.this);
        }

        @Override
        public String doInBackground(String... params) {
            String filename = params[0];
            // The activity is held weakly, so the read is handed null if the activity has been
            // collected.
            String content = FileUtils.readFile(activityRef.get(), filename);
            // Only for this file name, each Wi-Fi result and then each GPS result is added on its
            // own new line after the file text.
            if (getFileName(LogActivity.this).equals("app_status_record")) {
                List<PercentResult> wifiResults = getDatabaseManager(LogActivity.this).getSmartRegionWiFiDao().getPercentResults();
                for (PercentResult result : wifiResults) {
                    content += String.format("\n%s", result.toString());
                }
                List<PercentResult> gpsResults = getDatabaseManager(LogActivity.this).getSmartRegionGpsDao().getPercentResults();
                for (PercentResult result : gpsResults) {
                    content += String.format("\n%s", result.toString());
                }
            }
            return content;
        }

        @Override
        public void onPostExecute(String value) {
            super.onPostExecute(value);
            if (getLogLines(LogActivity.this) != null) {
                // The first load adds the row at logIndex; later loads replace it, so repeated
                // taps never add more rows.
                if (getLogLines(LogActivity.this).size() > getLogIndex(LogActivity.this)) {
                    getLogLines(LogActivity.this).set(getLogIndex(LogActivity.this), value);
                } else {
                    getLogLines(LogActivity.this).add(value);
                }
                getAdapter(LogActivity.this).notifyDataSetChanged();
            }
            ProgressDialogFragment.dismissProgress(LogActivity.this);
        }
    }

    /**
     * Must run only once per screen: it adds the name row and fixes logIndex to the list size, 1
     * on the first call.
     */
    public final void setupList() {
        logLines.add(fileName);
        logIndex = logLines.size();
        adapter = new CommonAdapter<String>(this, R.layout.item_log_info_list, logLines) {
            @Override
            public void convert(ViewHolder holder, String log, int position) {
                holder.setText(R.id.tv_log_type, log);
            }
        };
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Only the name row reloads; tapping the content row does nothing.
                if (position == 0) {
                    new LoadLogTask(LogActivity.this).execute(getFileName(LogActivity.this));
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Long clicks are consumed so they do nothing else.
                return true;
            }
        });
        RecyclerView recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // On the first setup the file is loaded automatically after 600 ms, posted to the main
        // thread's looper from onCreate.
        if (logIndex == 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new LoadLogTask(LogActivity.this).execute(getFileName(LogActivity.this));
                }
            }, 600);
        }
    }

    public final void shareLog() {
        // the log content is only present once it has been loaded
        if (logLines != null && logIndex < logLines.size()) {
            String shareText = logLines.get(logIndex);
            // Text over 102400 characters is cut to its first 102400 before sharing.
            if (shareText.length() > 102400) {
                shareText = shareText.substring(0, 102400);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(intent, "Send " + fileName));
        }
    }

    /**
     * Static accessors that the inner task and listeners use to reach the activity's fields.
     */
    public static String getFileName(LogActivity context) {
        return context.fileName;
    }

    public static DatabaseManager getDatabaseManager(LogActivity context) {
        return context.obtainDatabaseManager();
    }

    public static List<String> getLogLines(LogActivity context) {
        return context.logLines;
    }

    public static int getLogIndex(LogActivity context) {
        return context.logIndex;
    }

    public static CommonAdapter<String> getAdapter(LogActivity context) {
        return context.adapter;
    }
}
