/*
 * Shows one pairing-guide step built from the title, subtitle and image resource passed in the
 * intent. Tapping Next returns the title to the caller as "pair_type" with RESULT_OK and closes
 * the screen.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenranor.blehunter.findthing.R;

public class PairGuideDetailActivity  extends BaseActivity {
    /**
     * onCreate fills these fields from the extras before populateViews reads them.
     */
    public String pairTitle;
    public String pairSubtitle;
    public int imageResId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pari_guide_detail);
        setTitleText(R.string.home_add_bind);
        Intent data = nonNullIntent(getIntent());
        pairTitle = data.getStringExtra("title");
        pairSubtitle = data.getStringExtra("subtitle");
        // When no image_res_id extra is passed, the fixed fallback resource id is used.
        imageResId = data.getIntExtra("image_res_id", 2131231321);
        populateViews();
    }

    public final void populateViews() {
        TextView tvTitle = findViewById(R.id.tv_pair_guide_title);
        tvTitle.setText(pairTitle);

        TextView tvSubtitle = findViewById(R.id.tv_pair_guide_subtitle);
        tvSubtitle.setText(pairSubtitle);

        // If setting the image throws, the stack trace is printed and the rest of the screen is
        // still filled in.
        try {
            ImageView ivPairGuide = findViewById(R.id.iv_pair_guide_image);
            ivPairGuide.setImageResource(imageResId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView tvNext = findViewById(R.id.tv_pair_guide_next);
        tvNext.setOnClickListener(view -> {
            Intent intent = new Intent();
            // The caller gets the title it passed in; if the title extra was missing, this value
            // is null.
            intent.putExtra("pair_type", pairTitle);
            setResult(RESULT_OK, intent);
            finish();
        });
    }
}
