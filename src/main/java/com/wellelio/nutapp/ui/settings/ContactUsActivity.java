/*
 * Lists support contact channels in a RecyclerView, followed by a markdown about-us footer.
 * onCreate fills the contacts list first, then initRecyclerView binds it. Each row shows a title
 * and a detail, and a tap passes both to GeneralUtil.callContact. The list adapter is wrapped in
 * HeaderAndFooterWrapper so a footer view can follow the rows, and the footer text is read from a
 * locale-specific asset and rendered with RichText.
 */
package com.wellelio.nutapp.ui.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;
import com.wellelio.nutapp.ui.common.widget.SimpleDividerItemDecoration;
import com.wellelio.nutapp.util.GeneralUtil;
import com.zzhoujay.richtext.RichText;

import java.util.ArrayList;

public class ContactUsActivity extends BaseActivity {
    /**
     * Backs the adapter directly, so it must be filled before initRecyclerView runs.
     */
    public ArrayList<ContactItem> contacts = new ArrayList<>();

    /**
     * Row data: title is the label, and detail is the value shown and passed on when the row is
     * tapped.
     */
    public class ContactItem {
        public String title;
        public String detail;
    }

    /**
     * Appends four fixed entries in display order; the list is never cleared, so calling this
     * twice would duplicate the rows.
     */
    public final void loadContacts() {
        //phone
        ContactItem phoneContact = new ContactItem();
        phoneContact.title = getString(R.string.login_with_phone_number);
        phoneContact.detail = "400-000-0000";
        contacts.add(phoneContact);

        //email
        ContactItem eamilContact = new ContactItem();
        eamilContact.title = getString(R.string.login_with_email);
        eamilContact.detail = "support@contact.example";
        contacts.add(eamilContact);

        //wechat
        ContactItem wechatContact = new ContactItem();
        wechatContact.title = getString(R.string.me_edit_bind_wechat);
        wechatContact.detail = "12345678901";
        contacts.add(wechatContact);

        //whatsapp
        ContactItem wapContact = new ContactItem();
        // Uses a literal title instead of a string resource, so it reads the same in every locale.
        wapContact.title = "WhatsApp";
        wapContact.detail = "+10000000000";
        contacts.add(wapContact);
    }

    public final void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        MultiItemTypeAdapter adapter = new CommonAdapter<ContactItem>(this, R.layout.item_list_cell, contacts) {
            @Override
            public void convert(ViewHolder holder, ContactItem item, int position) {
                holder.setText(R.id.tv_title, item.title);
                holder.setText(R.id.tv_detail, item.detail);
            }
        };
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Ignores taps at positions outside the list instead of indexing with them.
                if (contacts == null || position < 0 || position >= contacts.size()) {
                    return;
                }
                ContactItem item = contacts.get(position);
                if (item == null) {
                    return;
                }
                // Both the title and the detail are handed to GeneralUtil.callContact.
                GeneralUtil.callContact(ContactUsActivity.this, item.title, item.detail);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Returning false leaves long presses unhandled.
                return false;
            }
        });
        HeaderAndFooterWrapper<ContactItem> footerAdapter = new HeaderAndFooterWrapper<>(adapter);
        View view = View.inflate(this, R.layout.view_about_us_footer, null);
        // The footer is set up only when the inflated root is a FrameLayout; otherwise it is added
        // as inflated, with no about text.
        if(view instanceof FrameLayout) {
            ((FrameLayout) view).setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Uses the English asset by default and the Chinese one when the locale is Chinese.
            String assetName = "aboutUsEN.md";
            if (GeneralUtil.isChineseLocale(this)) {
                assetName = "aboutUsCN.md";
            }
            String md = GeneralUtil.readAssetText(this, assetName);
            TextView aboutTv = view.findViewById(R.id.tv_about_us);
            // The text is rendered only when reading the asset returned something and the layout
            // has the text view.
            if (!TextUtils.isEmpty(md) && aboutTv != null) {
                RichText.fromMarkdown(md).autoFix(false).clickable(true).into(aboutTv);
            }
        }
        // The wrapper, not the plain adapter, goes to the RecyclerView, so the footer appears after the
        // contact rows.
        footerAdapter.addFooterView(view);
        recyclerView.setAdapter(footerAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);
        setActionBarTitleRes(R.string.about_list_contact);
        loadContacts();
        initRecyclerView();
    }
}
