/*
 * Lets the user pick one app language from a fixed list and returns its display name. onCreate
 * fills languages before the view exists. onCustomViewCreated reads the current choice from the
 * "picker_content" argument and binds a RecyclerView in which a row is checked when its name
 * equals content. Tapping a different row replaces content, and the confirm listener passed to
 * newInstance can read the choice through getContent(). The selection is tracked by display name,
 * not by position.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MultiLanguage;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class LanguagePickerDialogFragment extends BaseDialogFragment {
    /**
     * Shared with the adapter by reference, so it must be filled before onCustomViewCreated builds
     * the adapter.
     */
    public List<MultiLanguage> languages = new ArrayList<>();
    public CommonAdapter<MultiLanguage> adapter;

    /**
     * Holds the selected language name; it starts as the caller's type argument.
     */
    public String content;

    public LanguagePickerDialogFragment() {

    }

    public static LanguagePickerDialogFragment newInstance(Context context, String type, BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener positiveListener) {
        LanguagePickerDialogFragment dialog = new LanguagePickerDialogFragment();

        Builder builder = new Builder(context);
        builder.setTitle(R.string.bind_device_choose_category)
                .setCustomViewLayout(R.layout.dialog_content_picker_catagory)
                .setPositiveButton(R.string.dbtn_confirm, positiveListener)
                .setNegativeButton(R.string.dbtn_cancel, null);

        dialog.setBuilder(builder);

        Bundle args = new Bundle();
        // The initial selection is passed as a name and compared with getName() of each entry. A
        // row shows as checked only on an exact match.
        args.putString("picker_content", type);
        dialog.setArguments(args);

        return dialog;
    }


    public String getContent() {
        return content;
    }

    /**
     * Appends to the list, so each call adds the full set again; only onCreate calls it.
     */
    public final void addLanguages() {
        if (languages == null) {
            languages = new ArrayList<>();
        }
        // The follow-system entry is always first and takes its name from the global_auto string
        // resource.
        languages.add(MultiLanguage.FOLLOW_SYSTEM.withName(getString(R.string.global_auto)));

        languages.add(MultiLanguage.ARABIC);
        languages.add(MultiLanguage.CHINESE_SIMPLIFY);
        languages.add(MultiLanguage.CHINESE_TRADITIONAL);

        languages.add(MultiLanguage.ENGLISH);
        languages.add(MultiLanguage.FRENCH);
        languages.add(MultiLanguage.GERMAN);

        languages.add(MultiLanguage.HEBREW);
        languages.add(MultiLanguage.INDONESIAN);
        languages.add(MultiLanguage.ITALIAN);

        languages.add(MultiLanguage.JAPANESE);
        languages.add(MultiLanguage.KOREAN);
        languages.add(MultiLanguage.PORTUGUESE);

        languages.add(MultiLanguage.RUSSIAN);
        languages.add(MultiLanguage.SPANISH);
        languages.add(MultiLanguage.TURKISH);

    }

    @Override
    public void onCustomViewCreated(View view) {
        // Requires arguments; only newInstance sets them.
        content = getArguments().getString("picker_content");

        RecyclerView picker = view.findViewById(R.id.rv_list);

        FragmentActivity context = getActivity();
        // Without an activity no adapter is set and the list stays empty.
        if (context != null) {
            adapter = new CommonAdapter<MultiLanguage>(context, R.layout.item_list_language, languages) {
                @Override
                public void convert(ViewHolder holder, MultiLanguage languageEntity, int position) {
                    CheckedTextView textView = holder.getView(R.id.tv_language_name);
                    textView.setText(languageEntity.getName());
                    textView.setChecked(languageEntity.getName().equals(content));
                }
            };
            adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                    // Guards against a stale or out-of-range position before indexing the list.
                    if (languages == null || position < 0 || position >= languages.size()) {
                        return;
                    }
                    MultiLanguage entity = languages.get(position);
                    // Clicking the row that is already chosen does nothing. Otherwise content
                    // changes and the adapter redraws every row.
                    if (!entity.getName().equals(content)) {
                        content = entity.getName();
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                    return false;
                }
            });
            picker.setLayoutManager(new LinearLayoutManager(context));
            picker.setAdapter(adapter);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLanguages();
    }
}
