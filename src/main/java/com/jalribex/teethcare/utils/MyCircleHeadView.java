/*
 * Draws a bitmap as a circle: a BitmapShader fills a circle drawn on the bounds. Each change of
 * bounds rescales the shader, so draw only has to place the circle. Alpha and colour filter go to
 * the shared Paint, and the intrinsic size is the bitmap's own, or -1 when there is no bitmap.
 */
package com.jalribex.teethcare.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cut to the largest circle that fits the bounds, scaled to cover them. A null
 * bitmap draws nothing.
 */
public class MyCircleHeadView extends Drawable {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyCircleHeadView(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            // CLAMP repeats the edge pixels beyond the bitmap, but the cover scaling keeps them
            // outside the bounds.
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // A zero width or height would divide by zero in the scale below.
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // Takes the larger ratio so that both sides cover the bounds. A 40x40 bitmap in 100x60
            // bounds gives max(2.5, 1.5) = 2.5, a 100x100 image anchored at the top left. The
            // circle of radius 30 then shows its band from x 20 to 80 and y 0 to 60.
            float scale = Math.max((float) bounds.width() / bitmap.getWidth(), (float) bounds.height() / bitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            // Shader coordinates are canvas coordinates, so the image is moved to the bounds'
            // corner.
            matrix.postTranslate(bounds.left, bounds.top);
            paint.getShader().setLocalMatrix(matrix);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            Rect b = getBounds();
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height()) / 2f, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 is Drawable's way of saying there is no intrinsic size; PortraitTest relies on it to
        // detect a missing portrait.
        return bitmap == null ? -1 : bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap == null ? -1 : bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent, because the corners outside the circle are left undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
