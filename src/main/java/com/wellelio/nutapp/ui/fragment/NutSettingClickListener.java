/*
 * Opens NutSettingActivity for the tapped nut once the parent's debounce accepts the click, and
 * records its index as selectedIndex.
 */
package com.wellelio.nutapp.ui.fragment;

import android.content.Intent;
import android.view.View;

import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.ui.device.NutSettingActivity;

public class NutSettingClickListener extends
        NutListFragment.DebouncedItemClickListener {

  private final NutListFragment fragment;

  public NutSettingClickListener(NutListFragment fragment) {
    // fragment.super() supplies the enclosing instance that the inner parent class requires.
    fragment.super();
    this.fragment = fragment;
  }

  @Override
  public void onNutClicked(View view, int position) {
    if (position >= 0 && position < fragment.nuts.size()) {
      fragment.selectedIndex = position;
      Nut nut = fragment.nuts.get(position);
      Intent intent = new Intent(fragment.getContext(),
              NutSettingActivity.class);
      intent.putExtra("nut", nut);
      // 100 must stay equal to REQUEST_MORE_SETTING_CODE so the list redraws on return.
      fragment.launchActivityForResultViaMain(intent, 100);
    }
  }
}
