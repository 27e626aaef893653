/*
 * A bottom list dialog for choosing one of three map sources. Each click dismisses the dialog
 * first, then maps the view to a fixed type string that is passed to typeListener with a null
 * second argument.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wellelio.nutapp.R;

public class MapSourceBLDialog extends BottomListDialog implements View.OnClickListener {

    public static MapSourceBLDialog newInstance() {
        return new MapSourceBLDialog();
    }

    @Override
    public void onClick(View v) {
        dismissAllowingStateLoss();
        String type = "";
        // tv_cancel matches no case and leaves type empty, so it only dismisses.
        switch (v.getId()) {
            case R.id.tv_map_source_default:
                type = "map_source_1";
                break;

            case R.id.tv_map_source_amap:
                type = "map_source_2";
                break;

            case R.id.tv_map_source_google:
                type = "map_source_3";
                break;
        }
        // When no listener is set, the choice is dropped after the dialog closes.
        if (!TextUtils.isEmpty(type) && typeListener != null) {
            typeListener.onTypeSelected(type, null);
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_content_map_source, null);
        // Each option view and the cancel view share onClick, which tells them apart by id.
        view.findViewById(R.id.tv_map_source_default).setOnClickListener(this);
        view.findViewById(R.id.tv_map_source_amap).setOnClickListener(this);
        view.findViewById(R.id.tv_map_source_google).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        return view;
    }


}
