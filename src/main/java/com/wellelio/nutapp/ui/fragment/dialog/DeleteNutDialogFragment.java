/*
 * A confirmation dialog for deleting a nut. newInstance puts the circular-image content layout on
 * the caller's builder and stores the nut and message in the arguments. The positive button is
 * restyled with the orange background.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.os.Bundle;
import android.widget.Button;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;

/**
 * 删除NUT对话框
 */
public class DeleteNutDialogFragment extends NutImageDialogFragment {

    public static DeleteNutDialogFragment newInstance(Nut nut, String message, Builder builder) {
        DeleteNutDialogFragment deleteNutDialogFragment = new DeleteNutDialogFragment();
        // Changes the caller's builder, replacing any custom view it already had.
        builder.setCustomViewLayout(R.layout.dialog_content_circleimage);
        deleteNutDialogFragment.setBuilder(builder);
        Bundle bundle = new Bundle();
        bundle.putParcelable("nut", nut);
        bundle.putString("message", message);
        deleteNutDialogFragment.setArguments(bundle);
        return deleteNutDialogFragment;
    }

    @Override
    public void onPositiveButtonCreated(Button positiveButton) {
        // Does not call super, so any handling of this hook in parent classes is skipped.
        positiveButton.setBackgroundResource(R.drawable.bg_btn_orange_selector);
    }
}
