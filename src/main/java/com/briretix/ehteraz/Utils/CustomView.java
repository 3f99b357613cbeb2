/*
 * An ImageView that draws its image and then a 25-pixel yellow dashed rectangle around its own
 * bounds. setPhase stores a dash offset and schedules a redraw, so calling it repeatedly with
 * changing values makes the dashes move around the edge.
 */
package com.briretix.ehteraz.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomView extends ImageView {

    private PathEffect pathEffect;

    /**
     * Only the (Context, AttributeSet) constructor creates this, and onDraw uses it, so the view
     * must be built through that constructor, as layout inflation does.
     */
    private Paint mPaint;

    private Path mPath;

    private float phase = 0.0f;

    public CustomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint = new Paint();
    }

    public CustomView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Draws 150 and skips 10, then repeats; phase shifts where along the path the pattern
        // starts.
        pathEffect = new DashPathEffect(new float[]{150, 10, 150, 10}, phase);

        mPaint.setAntiAlias(true);

        mPaint.setColor(Color.parseColor("#FFDF00"));

        mPaint.setStyle(Paint.Style.STROKE);

        mPaint.setStrokeWidth(25);

        mPaint.setPathEffect(pathEffect);

        mPath = new Path();
        // getRight() - getX() equals the width when translationX is 0. The stroke is centered on
        // this path, so half its width lies outside the rectangle.
        mPath.addRect(0f, 0f, (getRight() - getX()), (getBottom() - getY()), Path.Direction.CCW);
        mPath.close();

        canvas.drawPath(mPath, mPaint);

    }

    public void setPhase(float phase) {
        this.phase = phase;

        // postInvalidate may be called from any thread and makes onDraw run again on the UI
        // thread.
        postInvalidate();
    }

}
