/*
 * A single-choice picker for a device category, built on BaseDialogFragment. newInstance sets up
 * the title, the list layout and confirm and cancel buttons, and stores the starting category in
 * the arguments. onCreate fills the fixed category list. onCustomViewCreated then reads the
 * starting value and binds a RecyclerView whose rows show an icon, a name and a check mark,
 * updating selectedCategory on each tap. The confirm listener receives this fragment and reads the
 * choice through getSelectedCategory. Categories are compared by their getValue() string, not as
 * enum values.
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
import com.wellelio.nutapp.entity.DeviceCategory;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.widget.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class CategoryPickerDialogFragment extends BaseDialogFragment {
    /**
     * Holds the chosen category's value string. It stays null until onCustomViewCreated reads the
     * arguments, and stays null if no category was passed, in which case no row is checked.
     */
    public String selectedCategory;
    /**
     * The adapter is given this same list, so the order of additions is the display order and
     * adapter positions index straight into it.
     */
    public List<DeviceCategory> categories = new ArrayList<>();
    public CommonAdapter<DeviceCategory> adapter;

    public static CategoryPickerDialogFragment newInstance(Context context, String category,
                                                           MyDialogInterface.OnDialogButtonClickListener listener) {
        CategoryPickerDialogFragment categoryPickerDialogFragment = new CategoryPickerDialogFragment();
        Builder builder = new Builder(context)
                .setTitle(R.string.bind_device_choose_category)
                .setCustomViewLayout(R.layout.dialog_content_picker_catagory)
                .setPositiveButton(R.string.dbtn_confirm, listener)
                .setNegativeButton(R.string.dbtn_cancel, null);

        categoryPickerDialogFragment.setBuilder(builder);
        Bundle args = new Bundle();
        // Kept in the arguments so the starting value survives recreation, unlike the builder,
        // which lives only in a field.
        args.putString("category", category);
        categoryPickerDialogFragment.setArguments(args);
        return categoryPickerDialogFragment;
    }

    /**
     * Appends in a fixed order with OTHERS last, and creates the list first if it was set to null.
     */
    public final void populateCategories() {
        if (categories == null) {
            categories = new ArrayList<>();
        }
        categories.add(DeviceCategory.KEY);
        categories.add(DeviceCategory.WALLET);
        categories.add(DeviceCategory.LAPTOP);
        categories.add(DeviceCategory.SUITCASE);
        categories.add(DeviceCategory.SATCHEL);
        categories.add(DeviceCategory.PET);
        categories.add(DeviceCategory.UMBRELLA);
        categories.add(DeviceCategory.CAMERA);
        categories.add(DeviceCategory.REMOTE);
        categories.add(DeviceCategory.TOY);
        categories.add(DeviceCategory.PASSPORT);
        categories.add(DeviceCategory.OTHERS);
    }

    @Override
    public void onCustomViewCreated(View view) {
        Bundle args = getArguments();
        // Requires the arguments set by newInstance.
        selectedCategory = args.getString("category");
        RecyclerView recyclerView = view.findViewById(R.id.rv_list);
        FragmentActivity context = getActivity();
        // Without an activity, no adapter is set and the list stays empty.
        if (context != null) {
            adapter = new CommonAdapter<DeviceCategory>(context, R.layout.item_list_category, categories) {
                @Override
                public void convert(ViewHolder holder, DeviceCategory category, int position) {
                    CircleImageView ivDevice = holder.getView(R.id.civ_avatar);
                    ivDevice.setImageResource(getIconResId(category));
                    CheckedTextView ctvName = holder.getView(R.id.tv_category_name);
                    ctvName.setText(getNameResId(category));
                    // The check state is recomputed from selectedCategory on every bind, which is
                    // how the single check mark moves from row to row.
                    ctvName.setChecked(category.getValue().equals(selectedCategory));
                }
            };
            adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                    // Only a tap on a different category changes the selection; tapping the
                    // checked row does nothing, so a choice cannot be cleared. The position is
                    // checked against the list bounds before use.
                    if (categories != null && position >= 0 && position < categories.size()) {
                        DeviceCategory category = categories.get(position);
                        if (!category.getValue().equals(selectedCategory)) {
                            selectedCategory = category.getValue();
                            // A full rebind is needed so that the previously checked row also
                            // loses its check, not just the tapped row.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                    // Returning false leaves the long press unhandled.
                    return false;
                }
            });
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Any category without a case, such as OTHERS, keeps the generic others string.
     */
    public final int getNameResId(DeviceCategory category) {
        int resId = R.string.global_text_others;
        switch (category) {
            case KEY:
                resId = R.string.bind_btn_select_name_key;
                break;
            case WALLET:
                resId = R.string.bind_btn_select_name_wallet;
                break;
            case LAPTOP:
                resId = R.string.bind_btn_select_name_laptops;
                break;
            case SUITCASE:
                resId = R.string.bind_btn_select_name_suitcase;
                break;
            case SATCHEL:
                resId = R.string.bind_btn_select_name_satchel;
                break;
            case PET:
                resId = R.string.bind_btn_select_name_pet;
                break;
            case UMBRELLA:
                resId = R.string.bind_btn_select_name_umbrella;
                break;
            case CAMERA:
                resId = R.string.bind_btn_select_name_camera;
                break;
            case REMOTE:
                resId = R.string.bind_btn_select_name_remote_control;
                break;
            case TOY:
                resId = R.string.bind_btn_select_name_toy;
                break;
            case PASSPORT:
                resId = R.string.bind_btn_select_name_passport;
                break;
            default:
                break;
        }
        return resId;
    }

    /**
     * As with the names, OTHERS and any unlisted category keep the default avatar.
     */
    public final int getIconResId(DeviceCategory category) {
        int resId = R.drawable.img_default_avatar;
        switch (category) {
            case KEY:
                resId = R.drawable.img_default_avatar_key;
                break;
            case WALLET:
                resId = R.drawable.img_default_avatar_wallet;
                break;
            case LAPTOP:
                resId = R.drawable.img_default_avatar_computer;
                break;
            case SUITCASE:
                resId = R.drawable.img_default_avatar_suitcase;
                break;
            case SATCHEL:
                resId = R.drawable.img_default_avatar_satchel;
                break;
            case PET:
                resId = R.drawable.img_default_avatar_pet;
                break;
            case UMBRELLA:
                resId = R.drawable.img_default_avatar_umbrella;
                break;
            case CAMERA:
                resId = R.drawable.img_default_avatar_camera;
                break;
            case REMOTE:
                resId = R.drawable.img_default_avatar_remote_control;
                break;
            case TOY:
                resId = R.drawable.img_default_avatar_toy;
                break;
            case PASSPORT:
                resId = R.drawable.img_default_avatar_passport;
                break;
            default:
                break;
        }
        return resId;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so the list is full by the time the adapter is created.
        populateCategories();
    }

    /**
     * Returns null if nothing was passed in and no row has been tapped.
     */
    public String getSelectedCategory() {
        return selectedCategory;
    }
}
