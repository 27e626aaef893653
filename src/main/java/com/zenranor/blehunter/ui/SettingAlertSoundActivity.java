/*
 * Lists alert sounds for the Nut passed in the intent, highlighting its current soundIndex.
 * Tapping a row previews that sound through one SoundPlayer, stores the index on the Nut and saves
 * it, and pressing back returns the chosen index as the result. The player is resumed and paused
 * with the activity, and released on back and on destroy.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.findthing.R;

import app.common.core.Config;
import app.common.core.sound.SoundPlayer;
import app.common.core.ui.adapter.SoundAdapter;
import app.common.core.ui.decoration.ListDividerDecoration;

public class SettingAlertSoundActivity extends BaseActivity {

    public Nut nut;
    public SoundPlayer soundPlayer;

    public final void initSoundList() {
        RecyclerView recyclerView = findViewById(R.id.rv_alert_sound);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new ListDividerDecoration(this));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The stored soundIndex picks the highlighted row, so it must be a valid position in the
        // sound name array.
        int selectedPos = nut.soundIndex;
        String[] soundNames = getResources().getStringArray(R.array.sound);
        recyclerView.setAdapter(new SoundAdapter(soundNames, selectedPos, new SoundAdapter.OnSoundClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                SoundAdapter adapter = (SoundAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setSelectedPosition(position);
                    adapter.notifyDataSetChanged();
                }
                nut.soundIndex = position;
                // Stop the previous preview before playing the newly selected sound
                soundPlayer.release();
                // The list position indexes both the sound name array and Config.SOUND_FILES, so
                // both must have the same order; position 0 plays on stream type 5 and every other
                // row on type 1.
                int streamType = position == 0 ? 5 : 1;
                soundPlayer.play(streamType, Config.SOUND_FILES[position], SoundPlayer.DEFAULT_VOLUME);
                // The Nut is saved on every tap, so the choice is kept even if the screen closes
                // some way other than back.
                saveNut(nut);
            }
        }));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_alert_sound);
        setToolbarTitle(R.string.settings_app_alert_sound);
        // The Nut comes from the "nut" parcelable extra, with ensure applied to both the intent
        // and the extra.
        nut = ensure(ensure(getIntent()).getParcelableExtra("nut"));
        soundPlayer = new SoundPlayer(this);
        initSoundList();
    }

    @Override
    public void onBackPressed() {
        soundPlayer.release();
        if (nut != null) {
            Intent data = new Intent();
            // The result holds the last selected index; if the Nut is null, no result is set.
            data.putExtra("selected_sound", nut.soundIndex);
            setResult(RESULT_OK, data);
        }
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        soundPlayer.resume();
    }

    @Override
    public void onPause() {
        soundPlayer.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        soundPlayer.release();
        super.onDestroy();
    }
}
