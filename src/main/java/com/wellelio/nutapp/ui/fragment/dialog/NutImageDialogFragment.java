/*
 * A dialog about one tracker: its round image above a message, with the caller's builder giving
 * the title, buttons and listeners. The builder must carry the circle-image content layout; the
 * tracker and the message travel in the arguments.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;

public class NutImageDialogFragment extends BaseDialogFragment {

    public static NutImageDialogFragment newInstance(Nut nut, String message, Builder builder) {
        NutImageDialogFragment dialogFragment = new NutImageDialogFragment();
        dialogFragment.setBuilder(builder);
        Bundle bundle = new Bundle();
        bundle.putParcelable("nut", nut);
        bundle.putString("message", message);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public void onCustomViewCreated(View customView) {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        Nut nut = args.getParcelable("nut");
        MyImageLoader.showNutImage((ImageView) customView.findViewById(R.id.civ_avatar), nut);
        TextView messageView = customView.findViewById(R.id.tv_dialog_message);
        messageView.setText(args.getString("message"));
    }
}
