/*
 * Lets the user pick a set of repeat entries from a vertical list of checkable rows and returns
 * them as an int bit mask. onCreate loads the row labels from a string array and the incoming
 * "repeat_time" extra into RepeatTimeAdapter. A touch listener toggles rows, and the confirm menu
 * item packs the checked rows into the mask with getCheckedMask and hands it back with RESULT_OK.
 * The click handler and isSingleItemChecked work together so that a tap can't leave zero rows
 * checked.
 */
package com.wellelio.nutapp.ui.silent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.RepeatTimeAdapter;
import com.wellelio.nutapp.ui.common.widget.RecyclerItemClickListener;
import com.wellelio.nutapp.ui.common.widget.SimpleDividerItemDecoration;

public class SilenceRepeatActivity extends BaseActivity {

    public RecyclerView repeatTimeList;

    /**
     * Counts the checked rows among the views the RecyclerView currently holds as children, and
     * answers true only when exactly one is checked; every child is cast to CheckedTextView.
     */
    public boolean isSingleItemChecked() {
        int count = repeatTimeList.getChildCount();
        int i = 0;
        for (int index = 0; index < count; index++) {
            CheckedTextView child = (CheckedTextView) repeatTimeList.getChildAt(index);
            if (child.isChecked()) {
                i++;
            }
        }
        return i == 1;
    }

    /**
     * Bit i is set when child i is checked. For example, with rows 0 and 2 checked the result is 1
     * | 4 = 5, and with no rows checked it is 0.
     */
    public int getCheckedMask() {
        int count = repeatTimeList.getChildCount();
        int checkedMask = 0;
        for (int index = 0; index < count; index++) {
            CheckedTextView child = (CheckedTextView) repeatTimeList.getChildAt(index);
            if (child.isChecked()) {
                checkedMask |= (1 << index);
            }
        }
        return checkedMask;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silence_repeat);
        setActionBarTitleRes(R.string.settings_pick_title_repeat_time);

        repeatTimeList = findViewById(R.id.rv_repeat_time);
        repeatTimeList.setHasFixedSize(true);
        repeatTimeList.addItemDecoration(new SimpleDividerItemDecoration(this));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        repeatTimeList.setLayoutManager(layoutManager);
        repeatTimeList.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                CheckedTextView view = (CheckedTextView) v;
                boolean isChecked = view.isChecked();
                // 当前为选中状态， 而且只有一个选中项时，不作任何处理
                if (isChecked && isSingleItemChecked()) {
                    return;
                }
                view.setChecked(!isChecked);
            }
        }));

        String[] repeatTimeItems = getResources().getStringArray(R.array.repeat_time);
        int repeatTime = getIntent().getIntExtra("repeat_time", 0);

        RepeatTimeAdapter adapter = new RepeatTimeAdapter(repeatTimeItems, repeatTime);
        repeatTimeList.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_confirm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_confirm) {
            Intent intent = new Intent();
            // The mask goes back under the same "repeat_time" key this page reads on start, so a
            // caller can pass it straight back in next time.
            intent.putExtra("repeat_time", getCheckedMask());
            setResult(RESULT_OK, intent);
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
