/*
 * Draws a horizontal indicator whose marker moves away from the centre as an angle moves away from
 * 0 or 360 degrees, and fades the whole view out near those angles. Callers push values through
 * updateAngle. It turns the angle into the marker's x position (lineEnd), remembers it in
 * lastAngle, requests a redraw and sets the view alpha; onDraw then reads those fields. Paints are
 * built in onAttachedToWindow, and each bitmap is decoded and scaled on first use and then cached.
 * Width and height are captured by the first update that sees a laid-out view and are reused for
 * all later drawing.
 */
package com.qualerix.glass.imusdk.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.qualerix.glass.imusdk.R;

public class AngleProgress extends View {

    /**
     * Used by dip2px, which returns 0 for every size while this is null.
     */
    private Context context;

    public AngleProgress(Context context) {
        super(context);
        this.context = context;
    }

    public AngleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AngleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    Paint paint;
    Paint basePaint;
    Paint bgPaint;

    /**
     * X position in pixels where the highlighted segment ends and the current marker is centred;
     * it starts at 0 and only updateAngle changes it.
     */
    private float lineEnd = 0f;

    /**
     * -1 or 0 means the size is not known yet.
     */
    float width = -1;

    /**
     * Angle of the last update that had a known width. It is -1 until then, which onDraw treats
     * like an angle under DEGREE, so both end caps show unchecked.
     */
    private float lastAngle = -1;

    private float totalAngle = 180f;

    /**
     * Width in degrees of the zone next to 0 and next to 360 over which the marker travels from
     * the centre to an end; beyond that zone the marker stays at the end.
     */
    private static final int DEGREE = 13;

    /**
     * onDraw uses these paints, which works because a view is drawn only while attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        paint = new Paint();
        paint.setColor(Color.parseColor("#ff5591ff"));
        paint.setStrokeWidth(dip2px(3));

        basePaint = new Paint();
        basePaint.setColor(Color.parseColor("#1ad8d8d8"));
        basePaint.setStrokeWidth(dip2px(3));

        bgPaint = new Paint();

    }

    /**
     * The alpha update does not depend on the view size, so it takes effect even while getLineEnd
     * still returns 0 before layout.
     */
    public void updateAngle(float angle) {
        lineEnd = getLineEnd(angle);
        invalidate();
        setBgAlph(angle);
    }

    /**
     * Maps an angle to an x between width/3 and width*2/3, moving width/6 over DEGREE degrees.
     * Angles below 180 move the marker left of centre and angles from 180 up move it right. With
     * width 600 and angle 6.5 the result is 300 - 600/6/13*6.5 = 300 - 50 = 250. Angle 353.5 gives
     * 300 + 50 = 350. Angle 90 is pinned at 200 and angle 270 at 400.
     */
    private float getLineEnd(float angle) {
        // Size is read until it is known, so an update before the first layout does not fix it at 0;
        // once known it is kept even if the view is resized.
        if (width <= 0) {
            width = getWidth();
            height = getHeight();
        }

        // While still unsized it returns 0 without storing the angle, so lastAngle keeps its
        // previous value.
        if (width <= 0) {
            return 0;
        }

        lastAngle = angle;

        float markerX = 0;
        // An angle of exactly 180 falls into the else branch; being far from 360, it pins the
        // marker to the right end.
        if (angle < 180) {
            if (angle < DEGREE) {
                markerX = (width / 2 - width / 6 / DEGREE * angle);
            } else {
                markerX = (width / 3);
            }

        } else {
            if (angle > 360 - DEGREE) {
                markerX = (width / 2 + width / 6 / DEGREE * (360 - angle));
            } else {
                markerX = (width * 2 / 3);
            }
        }

        return markerX;
    }

    /**
     * Captured together with width in getLineEnd and -1 until then.
     */
    float height = -1;

    Bitmap rightBorderCheckBitmap;
    Bitmap rightBorderUnCheckBitmap;
    Bitmap leftBorderCheckBitmap;
    Bitmap leftBorderUnCheckBitmap;
    Bitmap centerBitmap;
    Bitmap currentBitmap;

    /**
     * Layers are painted in order: base track, highlighted segment from the centre to lineEnd,
     * centre dot, current marker, then both end caps on top. Each bitmap is offset by half its
     * scaled size so it is centred on its point; for example, the 13dp current marker shifts by
     * 6.5dp.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //底层
        canvas.drawLine(width / 3, height / 2, width * 2 / 3, height / 2, basePaint);

        // The segment runs left or right of centre depending on lineEnd and has zero length when
        // lineEnd equals width / 2, as at angle 0.
        canvas.drawLine(width / 2, height / 2, lineEnd, height / 2, paint);

        //中间小圆点
        canvas.drawBitmap(getCenterBitmap(), width / 2 - dip2px(3f), height / 2 - dip2px(7), bgPaint);
        //当前数值竖线位置
        canvas.drawBitmap(getCurrentBitmap(), lineEnd - dip2px(3.25f * 2), height / 2 - dip2px(3.25f * 2), bgPaint);

        // The left cap is checked only for angles in [DEGREE, 180), where the marker is pinned at
        // the left end. The right cap is checked only for [180, 360 - DEGREE]. In the DEGREE zones
        // near 0 and 360 both caps are unchecked. Checked caps are 22dp with an 11dp offset and
        // unchecked caps are 18dp with a 9dp offset.
        if (lastAngle < 180) {
            if (lastAngle < DEGREE) {
                //两侧端点
                canvas.drawBitmap(getLeftUncheckBitmap(), (width / 3 - dip2px(3f * 3)), height / 2 - dip2px(3f * 3), bgPaint);
                canvas.drawBitmap(getRightUncheckBitmap(), (width * 2 / 3 - dip2px(3f * 3)), height / 2 - dip2px(3f * 3), bgPaint);
            } else {
                //两侧端点
                canvas.drawBitmap(getLeftCheckBitmap(), (width / 3 - dip2px(5.5f * 2)), height / 2 - dip2px(5.5f * 2), bgPaint);
                canvas.drawBitmap(getRightUncheckBitmap(), (width * 2 / 3 - dip2px(3f * 3)), height / 2 - dip2px(3f * 3), bgPaint);
            }
        } else {
            if (lastAngle > 360 - DEGREE) {
                //两侧端点
                canvas.drawBitmap(getLeftUncheckBitmap(), (width / 3 - dip2px(3f * 3)), height / 2 - dip2px(3f * 3), bgPaint);
                canvas.drawBitmap(getRightUncheckBitmap(), (width * 2 / 3 - dip2px(3f * 3)), height / 2 - dip2px(3f * 3), bgPaint);
            } else {
                //两侧端点
                canvas.drawBitmap(getLeftUncheckBitmap(), (width / 3 - dip2px(3f * 3)), height / 2 - dip2px(3f * 3), bgPaint);
                canvas.drawBitmap(getRightCheckBitmap(), (width * 2 / 3 - dip2px(5.5f * 2)), height / 2 - dip2px(5.5f * 2), bgPaint);
            }
        }


    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: at density 1.5, 3dp gives 4.5 +
     * 0.5 = 5 px.
     */
    private int dip2px(float dpValue) {

        if (context == null) {
            return 0;
        }

        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);

    }

    /**
     * Box 4dp wide around the centre x, reaching 6dp either way from the centre y.
     */
    private RectF getCenterDrawRectF() {
        float left = width / 2 - dip2px(2f);
        float top = height / 2 + dip2px(6);
        float right = width / 2 + dip2px(2f);
        float bottom = height / 2 - dip2px(6f);

        return new RectF(left, top, right, bottom);
    }

    /**
     * Box 10dp wide around the given x, reaching 5dp either way from the centre y.
     */
    private RectF getCurrentDrawRectF(float lineEnd) {
        float left = lineEnd - dip2px(5f);
        float top = height / 2 + dip2px(5);
        float right = lineEnd + dip2px(5f);
        float bottom = height / 2 - dip2px(5f);

        return new RectF(left, top, right, bottom);
    }

    /**
     * Fades the view near 0 and 360 degrees: it is fully transparent within 3 degrees, rises
     * linearly between 3 and 8 degrees and is opaque beyond. Angle 5.5 gives (5.5 - 3) / 5 = 0.5.
     * Angle 355 uses 360 - 355 = 5 and gives 0.4. The alpha applies to the whole view, so the
     * track and bitmaps fade together.
     */
    private void setBgAlph(float angle) {
        if (angle < 180) {
            if (angle < 3) {
                setAlpha(0f);
            } else if (angle < 8) {
                setAlpha((angle - 3f) / 5f);
            } else {
                setAlpha(1f);
            }
        } else {
            if ((360 - angle) < 3) {
                setAlpha(0f);
            } else if ((360 - angle) < 8) {
                setAlpha(((360 - angle) - 3f) / 5f);
            } else {
                setAlpha(1f);
            }
        }
    }

    /**
     * Decoded and scaled once to 6 x 14 dp; the scaled bitmap then replaces the decoded one in the
     * field and is returned on later calls, so its size follows the density at the first draw.
     */
    private Bitmap getCenterBitmap() {
        if (centerBitmap != null) {
            return centerBitmap;
        }

        centerBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.icon_center);

        int width = centerBitmap.getWidth();
        int height = centerBitmap.getHeight();
        //期望图片的尺寸
        float newWidth = dip2px(6);
        float newHeight = dip2px(14);

        //计算放大比率，计算缩放使用
        float scaleWidth = newWidth / width;
        float scaleHeight = newHeight / height;

        //设置比率到Matrix
        Matrix matrix = new Matrix();
        //指定缩放的比率
        matrix.postScale(scaleWidth, scaleHeight);

        //重新创建一个bitmap
        centerBitmap = Bitmap.createBitmap(centerBitmap, 0, 0, width, height, matrix, true);

        return centerBitmap;
    }


    /**
     * Same lazy decode, scale and cache pattern, here to a 13 x 13 dp marker drawn centred on
     * lineEnd.
     */
    private Bitmap getCurrentBitmap() {
        if (currentBitmap != null) {
            return currentBitmap;
        }

        currentBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.icon_current);

        int width = currentBitmap.getWidth();
        int height = currentBitmap.getHeight();
        //期望图片的尺寸
        float newWidth = dip2px(13);
        float newHeight = dip2px(13);

        //计算放大比率，计算缩放使用
        float scaleWidth = newWidth / width;
        float scaleHeight = newHeight / height;

        //设置比率到Matrix
        Matrix matrix = new Matrix();
        //指定缩放的比率
        matrix.postScale(scaleWidth, scaleHeight);

        //重新创建一个bitmap
        currentBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, width, height, matrix, true);

        return currentBitmap;
    }

    /**
     * Unchecked left cap, scaled to 18 x 18 dp to match the 9dp offset used in onDraw.
     */
    private Bitmap getLeftUncheckBitmap() {
        if (leftBorderUnCheckBitmap != null) {
            return leftBorderUnCheckBitmap;
        }

        leftBorderUnCheckBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_border_left_nor);

        int width = leftBorderUnCheckBitmap.getWidth();
        int height = leftBorderUnCheckBitmap.getHeight();
        //期望图片的尺寸
        float newWidth = dip2px(6 * 3);
        float newHeight = dip2px(6 * 3);

        //计算放大比率，计算缩放使用
        float scaleWidth = newWidth / width;
        float scaleHeight = newHeight / height;

        //设置比率到Matrix
        Matrix matrix = new Matrix();
        //指定缩放的比率
        matrix.postScale(scaleWidth, scaleHeight);

        //重新创建一个bitmap
        leftBorderUnCheckBitmap = Bitmap.createBitmap(leftBorderUnCheckBitmap, 0, 0, width, height, matrix, true);

        return leftBorderUnCheckBitmap;
    }

    /**
     * Checked left cap, larger at 22 x 22 dp to match the 11dp offset in onDraw.
     */
    private Bitmap getLeftCheckBitmap() {
        if (leftBorderCheckBitmap != null) {
            return leftBorderCheckBitmap;
        }

        leftBorderCheckBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_border_left_imu);

        int width = leftBorderCheckBitmap.getWidth();
        int height = leftBorderCheckBitmap.getHeight();
        //期望图片的尺寸
        float newWidth = dip2px(11 * 2);
        float newHeight = dip2px(11 * 2);

        //计算放大比率，计算缩放使用
        float scaleWidth = newWidth / width;
        float scaleHeight = newHeight / height;

        //设置比率到Matrix
        Matrix matrix = new Matrix();
        //指定缩放的比率
        matrix.postScale(scaleWidth, scaleHeight);

        //重新创建一个bitmap
        leftBorderCheckBitmap = Bitmap.createBitmap(leftBorderCheckBitmap, 0, 0, width, height, matrix, true);

        return leftBorderCheckBitmap;
    }

    /**
     * Right counterpart of getLeftUncheckBitmap, also 18 x 18 dp.
     */
    private Bitmap getRightUncheckBitmap() {
        if (rightBorderUnCheckBitmap != null) {
            return rightBorderUnCheckBitmap;
        }

        rightBorderUnCheckBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_border_right_nor);

        int width = rightBorderUnCheckBitmap.getWidth();
        int height = rightBorderUnCheckBitmap.getHeight();
        //期望图片的尺寸
        float newWidth = dip2px(6 * 3);
        float newHeight = dip2px(6 * 3);

        //计算放大比率，计算缩放使用
        float scaleWidth = newWidth / width;
        float scaleHeight = newHeight / height;

        //设置比率到Matrix
        Matrix matrix = new Matrix();
        //指定缩放的比率
        matrix.postScale(scaleWidth, scaleHeight);

        //重新创建一个bitmap
        rightBorderUnCheckBitmap = Bitmap.createBitmap(rightBorderUnCheckBitmap, 0, 0, width, height, matrix, true);

        return rightBorderUnCheckBitmap;
    }

    /**
     * Right counterpart of getLeftCheckBitmap, also 22 x 22 dp.
     */
    private Bitmap getRightCheckBitmap() {
        if (rightBorderCheckBitmap != null) {
            return rightBorderCheckBitmap;
        }

        rightBorderCheckBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_border_right_imu);

        int width = rightBorderCheckBitmap.getWidth();
        int height = rightBorderCheckBitmap.getHeight();
        //期望图片的尺寸
        float newWidth = dip2px(11 * 2);
        float newHeight = dip2px(11 * 2);

        //计算放大比率，计算缩放使用
        float scaleWidth = newWidth / width;
        float scaleHeight = newHeight / height;

        //设置比率到Matrix
        Matrix matrix = new Matrix();
        //指定缩放的比率
        matrix.postScale(scaleWidth, scaleHeight);

        //重新创建一个bitmap
        rightBorderCheckBitmap = Bitmap.createBitmap(rightBorderCheckBitmap, 0, 0, width, height, matrix, true);

        return rightBorderCheckBitmap;
    }


}
