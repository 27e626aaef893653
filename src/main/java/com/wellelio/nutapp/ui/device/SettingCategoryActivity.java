/*
 * Lets the user choose which kind of item a tracker is attached to, from a fixed list of
 * DeviceCategory values, each shown with an icon and a localized name. The Nut comes in as the nut
 * extra, and the row whose category value equals nut.category is drawn checked. Tapping a
 * different category writes its value into the nut, refreshes the list and leaves at once through
 * onBackPressed, which returns the value under selected_category. Tapping the row that is already
 * checked changes nothing and keeps the screen open.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.DeviceCategory;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.widget.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class SettingCategoryActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);
        setActionBarTitleRes(R.string.about_device_category);

        Intent intent = finishIfNull(getIntent());
        this.nut = finishIfNull(intent.getParcelableExtra("nut"));

        // Categories are loaded before the adapter is made, because the adapter is built over the
        // same list.
        loadCategories();
        setupRecyclerView();
    }

    @Override
    public void onBackPressed() {
        // The result is sent whether or not the category changed, so backing out without a tap
        // returns the original value.
        if (nut != null) {
            Intent data = new Intent();
            data.putExtra("selected_category", nut.category);
            setResult(RESULT_OK, data);
        }
        super.onBackPressed();
    }

    /**
     * Any category without its own case, OTHERS included, falls to the generic avatar; for
     * example, PET maps to img_default_avatar_pet while OTHERS gets img_default_avatar. The
     * initial value matches the default branch, so an enum constant without a case still yields a
     * valid drawable.
     */
    private int mapCategoryToIconRes(DeviceCategory deviceCategory) {
        int iconRes = R.drawable.img_default_avatar;
        switch (deviceCategory) {
            case KEY:
                iconRes = R.drawable.img_default_avatar_key;
                break;
            case WALLET:
                iconRes = R.drawable.img_default_avatar_wallet;
                break;
            case LAPTOP:
                iconRes = R.drawable.img_default_avatar_computer;
                break;
            case SUITCASE:
                iconRes = R.drawable.img_default_avatar_suitcase;
                break;
            case SATCHEL:
                iconRes = R.drawable.img_default_avatar_satchel;
                break;
            case PET:
                iconRes = R.drawable.img_default_avatar_pet;
                break;
            case UMBRELLA:
                iconRes = R.drawable.img_default_avatar_umbrella;
                break;
            case CAMERA:
                iconRes = R.drawable.img_default_avatar_camera;
                break;
            case REMOTE:
                iconRes = R.drawable.img_default_avatar_remote_control;
                break;
            case TOY:
                iconRes = R.drawable.img_default_avatar_toy;
                break;
            case PASSPORT:
                iconRes = R.drawable.img_default_avatar_passport;
                break;
            default:
                iconRes = R.drawable.img_default_avatar;
        }
        return iconRes;
    }

    /**
     * Mirrors mapCategoryToIconRes case for case. OTHERS and any unlisted constant get the
     * global_text_others label, the same string the pairing list uses for its catch-all row.
     */
    private int mapCategoryToNameRes(DeviceCategory deviceCategory) {
        int nameRes = R.string.global_text_others;
        switch (deviceCategory) {
            case KEY:
                nameRes = R.string.bind_btn_select_name_key;
                break;
            case WALLET:
                nameRes = R.string.bind_btn_select_name_wallet;
                break;
            case LAPTOP:
                nameRes = R.string.bind_btn_select_name_laptops;
                break;
            case SUITCASE:
                nameRes = R.string.bind_btn_select_name_suitcase;
                break;
            case SATCHEL:
                nameRes = R.string.bind_btn_select_name_satchel;
                break;
            case PET:
                nameRes = R.string.bind_btn_select_name_pet;
                break;
            case UMBRELLA:
                nameRes = R.string.bind_btn_select_name_umbrella;
                break;
            case CAMERA:
                nameRes = R.string.bind_btn_select_name_camera;
                break;
            case REMOTE:
                nameRes = R.string.bind_btn_select_name_remote_control;
                break;
            case TOY:
                nameRes = R.string.bind_btn_select_name_toy;
                break;
            case PASSPORT:
                nameRes = R.string.bind_btn_select_name_passport;
                break;
            default:
                nameRes = R.string.global_text_others;
        }
        return nameRes;
    }

    /**
     * The order added here is the display order, and it is what a click position indexes into. The
     * list is never cleared, so calling this a second time would show every category twice. The
     * field already holds an empty list, so the null check only guards against a null field.
     */
    private void loadCategories() {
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

    private void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv_list);
        adapter = new CommonAdapter<DeviceCategory>(this, R.layout.item_list_category, categories) {
            @Override
            public void convert(ViewHolder holder, DeviceCategory item, int position) {
                CircleImageView civAvatar = holder.getView(R.id.civ_avatar);
                civAvatar.setImageResource(getCategoryIconRes(item));
                CheckedTextView tvCategoryName = holder.getView(R.id.tv_category_name);
                tvCategoryName.setText(getCategoryNameRes(item));
                // The check mark compares the enum's value with the nut's stored category rather
                // than comparing the enum itself, because the nut keeps the value form.
                tvCategoryName.setChecked(item.getValue().equals(getNut().category));
            }
        };
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Positions outside the category list are ignored.
                if (getCategories() != null && position >= 0 && position < getCategories().size()) {
                    DeviceCategory item = getCategories().get(position);
                    // Only a change triggers the update. For example, with nut.category equal to
                    // WALLET's value, tapping WALLET does nothing, while tapping KEY stores KEY's
                    // value, redraws the list so KEY is checked, and returns that value through
                    // onBackPressed.
                    if (!item.getValue().equals(getNut().category)) {
                        getNut().category = item.getValue();
                        getAdapter().notifyDataSetChanged();
                        onBackPressed();
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private Nut getNut() {
        return nut;
    }

    private int getCategoryNameRes(DeviceCategory position) {
        return mapCategoryToNameRes(position);
    }

    private int getCategoryIconRes(DeviceCategory position) {
        return mapCategoryToIconRes(position);
    }

    private List<DeviceCategory> getCategories() {
        return categories;
    }

    private CommonAdapter<DeviceCategory> getAdapter() {
        return adapter;
    }

    private Nut nut;
    private List<DeviceCategory> categories = new ArrayList<DeviceCategory>();
    /**
     * Kept in a field so the click listener can refresh the list after changing the nut's
     * category.
     */
    private CommonAdapter<DeviceCategory> adapter;
}
