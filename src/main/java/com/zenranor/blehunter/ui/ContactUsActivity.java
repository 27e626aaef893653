/*
 * Shows a screen that lists four contact entries in a vertical list with dividers, and copies an
 * entry's detail when its row is tapped. onCreate must set the layout before setupRecyclerView
 * looks up the list view. loadContacts fills the shared contacts list before the adapter is built
 * around it. A footer below the entries shows text read from an asset file chosen by locale.
 */
package com.zenranor.blehunter.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.findthing.R;

import app.tracker.core.ui.widget.adapter.BaseRecordAdapter;
import app.tracker.core.ui.widget.adapter.RecordAdapter;
import app.tracker.core.ui.widget.adapter.holder.CategoryViewHolder;
import app.tracker.core.ui.widget.adapter.wrapper.FooterRecordAdapter;
import app.tracker.core.ui.decoration.ListDividerDecoration;
import app.tracker.core.util.ContextUtils;

import java.util.ArrayList;

//联系我们
public class ContactUsActivity extends BaseActivity {
    /**
     * The adapter and the click listener share this list, so a row position maps directly to an
     * entry; it is filled once in onCreate and never cleared, so calling loadContacts again would
     * duplicate entries.
     */
    public ArrayList<ContactItem> contacts = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);

        setActivityTitle(R.string.about_list_contact);

        // Runs before setupRecyclerView so the rows are already present when the adapter is
        // attached.
        loadContacts();
        setupRecyclerView();
    }

    /**
     * Builds four entries in a fixed order; the first three titles come from string resources,
     * while the WhatsApp title is a literal and is not localized.
     */
    public final void loadContacts() {
        ContactItem item0 = new ContactItem();
        item0.title = getString(R.string.login_with_phone_number);
        item0.detail = "400-555-0100";
        contacts.add(item0);

        ContactItem item1 = new ContactItem();
        item1.title = getString(R.string.login_with_email);
        item1.detail = "support@service.example";
        contacts.add(item1);

        ContactItem item2 = new ContactItem();
        item2.title = getString(R.string.me_edit_bind_wechat);
        item2.detail = "15500000000";
        contacts.add(item2);

        ContactItem item3 = new ContactItem();
        item3.title = "WhatsApp";
        item3.detail = "+15550100000";
        contacts.add(item3);
    }

    public final void setupRecyclerView() {
        RecyclerView rv = findViewById(R.id.rv_list);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.addItemDecoration(new ListDividerDecoration(this));
        // Each ContactItem is drawn with item_list_cell, with its title and detail written into
        // the cell's two text views.
        RecordAdapter adapter = new BaseRecordAdapter<ContactItem>(this, R.layout.item_list_cell, contacts) {

            @Override
            public void bindItem(CategoryViewHolder viewHolder, ContactItem item, int position) {
                viewHolder.setText(R.id.tv_title, item.title);
                viewHolder.setText(R.id.tv_detail, item.detail);
            }
        };

        adapter.setOnItemClickListener(new RecordAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view,
                                    RecyclerView.ViewHolder holder,
                                    int position) {
                // Ignores a position outside the list, such as -1, or 4 when there are four
                // entries, which would otherwise make get throw IndexOutOfBoundsException.
                if (contacts == null || position < 0 || position >= contacts.size()) {
                    return;
                }

                ContactItem item = contacts.get(position);
                if (item != null) {
                    // Copies the entry's detail, passing its title along with it.
                    ContextUtils.copyText(ContactUsActivity.this, item.title, item.detail);
                }
            }

            @Override
            public boolean onItemLongClick(View view,
                                           RecyclerView.ViewHolder holder,
                                           int position) {
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        // Wraps the contact adapter so the footer view is appended after the contact rows.
        FooterRecordAdapter footerRecordAdapter = new FooterRecordAdapter(adapter);
        // Footer shows the localized "about us" markdown text
        View footerView = View.inflate(this, R.layout.view_about_us_footer, null);
        // The inflated root is only sized and filled when it is a FrameLayout; otherwise it is
        // still added as the footer, unchanged.
        if (footerView instanceof FrameLayout) {
            FrameLayout footerLayout = (FrameLayout) footerView;
            // MATCH_PARENT width with WRAP_CONTENT height lets the footer span the list and grow
            // with its text.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            footerLayout.setLayoutParams(params);
            // A Chinese locale picks aboutUsCN.md, and any other locale picks aboutUsEN.md.
            String aboutUsFileName = ContextUtils.isChineseLocale(this) ? "aboutUsCN.md" : "aboutUsEN.md";
            String content = ContextUtils.readAssetText(this, aboutUsFileName);
            TextView contentTV = footerView.findViewById(R.id.tv_about_us);
            // Skips rendering when the asset text is null or empty, or when the layout has no
            // tv_about_us view.
            if (!TextUtils.isEmpty(content) && contentTV != null) {
                f.o.b.e_2.h(content).d(false).b(true).c(contentTV);
            }
        }
        footerRecordAdapter.addFooterView(footerView);
        rv.setAdapter(footerRecordAdapter);
    }


    /**
     * Plain mutable holder; as a non-static inner class, each instance keeps a reference to the
     * activity.
     */
    public class ContactItem {
        public String title;
        public String detail;
    }
}
