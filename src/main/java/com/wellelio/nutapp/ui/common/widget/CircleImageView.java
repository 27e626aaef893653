/*
 * An ImageView that shows its image cropped to a centred circle, with an optional ring around it.
 * The drawable is turned into a bitmap shader scaled to cover the circle (centre crop).
 */
package com.wellelio.nutapp.ui.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CircleImageView extends AppCompatImageView {
    /**
     * Bitmap filtering smooths the image when the shader scales it.
     */
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Matrix shaderMatrix = new Matrix();
    /**
     * The ring is drawn inside the circle's radius, and the image shrinks by this width to make
     * room for it.
     */
    public int borderWidth;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        borderPaint.setStrokeWidth(borderWidth);
        invalidate();
    }

    /**
     * Space kept free around the circle (subclasses draw into it).
     */
    public int getCircleInset() {
        // onDraw subtracts this from the radius; the base class keeps no free space.
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bitmap is fetched on every draw; a drawable that is not a BitmapDrawable is rendered
        // into a new bitmap each time.
        Bitmap bitmap = toBitmap(getDrawable());
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The radius is half the smaller side of the padded area minus the inset; for example, a
        // 100x80 view with padding 10 on each side gives 80x60, so the radius is 30.
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - getCircleInset();
        // A view too small for its padding and inset draws nothing, not even the ring.
        if (radius <= 0) {
            return;
        }
        if (bitmap != null) {
            float imageRadius = radius - borderWidth;
            // Taking the larger scale makes the shorter side fill the diameter; for example,
            // imageRadius 30 and a 120x60 bitmap give max(0.5, 1.0) = 1.0, and the overflow is
            // clipped by the circle.
            float scale = Math.max(2 * imageRadius / bitmap.getWidth(), 2 * imageRadius / bitmap.getHeight());
            shaderMatrix.setScale(scale, scale);
            // The translation puts the centre of the scaled bitmap on (cx, cy).
            shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
            // CLAMP repeats edge pixels past the bitmap, but the cover scale keeps the circle
            // inside the bitmap.
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(shaderMatrix);
            bitmapPaint.setShader(shader);
            canvas.drawCircle(cx, cy, imageRadius, bitmapPaint);
        }
        if (borderWidth > 0) {
            // A stroke is centred on its path, so radius - width/2 puts the ring's outer edge at
            // radius and its inner edge at radius - borderWidth, against the image; with radius 30
            // and width 4 it spans 26 to 30.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }

    public final Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size, which report -1, are drawn at the view's size instead.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
        // Before layout the view's size is 0, so no bitmap is made and only the ring can be drawn.
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
