/*
 * Lets the user pick a tracker's alert sound from a list, plays each choice as it is tapped, and
 * hands the final choice back on exit. The Nut arrives as the nut Parcelable extra and is edited
 * in place, so the alertSound shown at start and the one returned under selected_sound are the
 * same field. AlertManager playback follows the activity lifecycle through resume and pause, and
 * it is stopped before each new sound, on back and on destroy.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.service.AlertManager;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.AlertSoundAdapter;
import com.wellelio.nutapp.ui.common.widget.SimpleDividerItemDecoration;

public class SettingAlertSoundActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_alert_sound);
        setActionBarTitleRes(R.string.settings_app_alert_sound);

        Intent intent = finishIfNull(getIntent());
        this.nut = finishIfNull(intent.getParcelableExtra("nut"));
        alertManager = new AlertManager(this);
        setupSoundList();
    }

    @Override
    public void onResume() {
        super.onResume();
        alertManager.resume();
    }

    @Override
    public void onPause() {
        alertManager.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        alertManager.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Playback is stopped before leaving so a preview does not keep sounding after the screen
        // closes. The result is set only when a nut was loaded.
        alertManager.stop();
        if (nut != null) {
            Intent data = new Intent();
            data.putExtra("selected_sound", nut.alertSound);
            setResult(RESULT_OK, data);
        }
        super.onBackPressed();
    }

    private void setupSoundList() {
        if (nut == null) {
            return;
        }
        RecyclerView recyclerView = findViewById(R.id.rv_alert_sound);
        recyclerView.setHasFixedSize(true);
        RecyclerView.ItemDecoration itemDecoration = new SimpleDividerItemDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The nut's stored alertSound index preselects the row, so it must fall within the sound
        // array.
        int defaultSelected = nut.alertSound;
        String sounds[] = getResources().getStringArray(R.array.sound);

        recyclerView.setAdapter(new AlertSoundAdapter(sounds, defaultSelected, new AlertSoundAdapter.OnSoundClickedListener() {
            @Override
            public void onSoundClicked(View view, int position) {
                AlertSoundAdapter alertSoundAdapter = (AlertSoundAdapter) recyclerView.getAdapter();
                if (alertSoundAdapter != null) {
                    alertSoundAdapter.setSelectedPosition(position);
                    alertSoundAdapter.notifyDataSetChanged();
                }
                if (nut != null) {
                    nut.alertSound = position;
                }
                alertManager.stop();
                // Row 0 plays with mode 5 and every other row with mode 1. The position also
                // indexes Config.alertSounds, so that array needs an entry for each string in
                // R.array.sound.
                int mode = (position == 0 ? 5 : 1);
                alertManager.play(mode, Config.alertSounds[position], AlertManager.STREAM_NORMAL);
                // Every tap passes the updated nut to updateNut, not only the last tap before
                // back.
                updateNut(nut);
            }
        }));
    }

    private AlertManager alertManager;
    private Nut nut;
}
