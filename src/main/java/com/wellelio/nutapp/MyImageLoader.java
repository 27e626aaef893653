package com.wellelio.nutapp;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.util.UIUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class MyImageLoader {

    private MyImageLoader() {
    }

    public static void loadNutImage(Context context, Nut nut, Target target) {
        if (context == null || target == null || nut == null) {
            return;
        }
        // Without an image URL the nut's bundled resource goes to the target instead of a network
        // or file load.
        if (TextUtils.isEmpty(nut.imageUrl)) {
            Picasso.get()
                    .load(nut.getImageResId())
                    .into(target);
        } else {
            Picasso.get()
                    .load(nut.imageUrl)
                    .into(target);
        }
    }

    public static void showMemberHead(ImageView imageView, Member member) {
        if (imageView == null || member == null) {
            return;
        }
        // The default head is shown first so the view never keeps a previous image while loading
        // or when there is no avatar URL.
        imageView.setImageResource(R.drawable.img_default_head);
        if (!TextUtils.isEmpty(member.avatarUrl)) {
            loadResizedImage(imageView, member.avatarUrl, R.drawable.img_default_head, 125);
        }
    }

    public static void showNutImage(ImageView imageView, Nut nut) {
        if (imageView == null || nut == null) {
            return;
        }
        // Same pattern as showMemberHead, but the nut's own resource serves as both the instant
        // image and the fallback.
        imageView.setImageResource(nut.getImageResId());
        if (!TextUtils.isEmpty(nut.imageUrl)) {
            loadResizedImage(imageView, nut.imageUrl, nut.getImageResId(), 125);
        }
    }

    public static void loadImage(ImageView imageView, String url, int defaultRes) {
        // A defaultRes of 0 means there is no fallback, so the method leaves the view untouched.
        if (imageView == null || defaultRes == 0) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(defaultRes);
        } else {
            String imgUrl;
            if (url.contains("http")) {
                imgUrl = url;
            } else {
                imgUrl = "file://" + url;
            }
            Picasso.get()
                    .load(imgUrl)
                    .placeholder(defaultRes)
                    .error(defaultRes)
                    .into(imageView);
        }
    }

    public static void loadResizedImage(ImageView imageView, String url, int defaultRes, int size) {
        if (imageView == null || defaultRes == 0) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(defaultRes);
        } else {
            String imgUrl;
            if (url.contains("http")) {
                imgUrl = url;
            } else {
                imgUrl = "file://" + url;
            }
            // size goes through UIUtils.dp2px and is truncated to int; the same length is used for
            // width and height, and centerCrop fills that square and trims the overflow.
            int length = (int) UIUtils.dp2px(size);
            Picasso.get()
                    .load(imgUrl)
                    .placeholder(defaultRes)
                    .error(defaultRes)
                    .resize(length, length)
                    .centerCrop()
                    .into(imageView);
        }
    }

    public static void loadPortrait(ImageView mPortraitIv, String avatarUrl) {
        // Portraits use a smaller 80 dp square and their own default drawable, unlike the 125 dp
        // used for member heads and nut images.
        loadResizedImage(mPortraitIv, avatarUrl, R.drawable.img_default_portrait, 80);
    }

}
