/*
 * Shows one step of the pairing guide, filling a title, subtitle and image from intent extras,
 * with img_pair_guide_1 as the default image. Tapping next returns RESULT_OK to the caller with
 * the title under "pair_type" and closes the screen.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ui.common.BaseActivity;

public class PairGuideDetailActivity extends BaseActivity {
    private int imageResId;
    private String title;
    private String subtitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pari_guide_detail);
        setActionBarTitleRes(R.string.home_add_bind);
        Intent intent = finishIfNull(getIntent());
        title = intent.getStringExtra("title");
        subtitle = intent.getStringExtra("subtitle");
        imageResId = intent.getIntExtra("image_res_id", R.drawable.img_pair_guide_1);
        populateViews();
    }

    private void populateViews() {
        TextView titleView = findViewById(R.id.tv_pair_guide_title);
        titleView.setText(title);
        TextView subTitleView = findViewById(R.id.tv_pair_guide_subtitle);
        subTitleView.setText(subtitle);
        ImageView imageView = findViewById(R.id.iv_pair_guide_image);
        // Setting the image is guarded so a bad resource id is logged instead of crashing the
        // screen.
        try {
            imageView.setImageResource(imageResId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        View nextView = findViewById(R.id.tv_pair_guide_next);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The caller receives the title itself as the pair type, not an id.
                intent.putExtra("pair_type", title);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
