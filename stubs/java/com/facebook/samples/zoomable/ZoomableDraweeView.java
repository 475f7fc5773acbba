/*
 * Replacement, written for this project, of Fresco's sample ZoomableDraweeView: a DraweeView
 * whose image can be pinched to zoom, panned when zoomed, and double-tapped to zoom in or back
 * out, through one Matrix applied when drawing.
 */
package com.facebook.samples.zoomable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeView;

public class ZoomableDraweeView extends DraweeView<GenericDraweeHierarchy> {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public ZoomableDraweeView(Context context) {
        this(context, null);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A default hierarchy, so a controller set before setHierarchy still has one to draw in.
        setHierarchy(new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .build());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                limitAndRedraw();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mMatrix.postTranslate(-distanceX, -distanceY);
                limitAndRedraw();
                return true;
            }

            // This stub zooms on a double tap by itself, while Fresco's sample view does so only
            // once a listener such as DoubleTapGestureListener is given to setTapListener.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (getScale() > 1f) {
                    mMatrix.reset();
                } else {
                    mMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                limitAndRedraw();
                return true;
            }
        });
    }

    private float getScale() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    /**
     * Keeps the scale between 1 and MAX_SCALE and the zoomed image covering the whole view.
     */
    private void limitAndRedraw() {
        mMatrix.getValues(mValues);
        float scale = Math.max(1f, Math.min(MAX_SCALE, mValues[Matrix.MSCALE_X]));
        mValues[Matrix.MSCALE_X] = scale;
        mValues[Matrix.MSCALE_Y] = scale;
        mValues[Matrix.MTRANS_X] = Math.max(getWidth() * (1f - scale), Math.min(0f, mValues[Matrix.MTRANS_X]));
        mValues[Matrix.MTRANS_Y] = Math.max(getHeight() * (1f - scale), Math.min(0f, mValues[Matrix.MTRANS_Y]));
        mMatrix.setValues(mValues);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.concat(mMatrix);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
