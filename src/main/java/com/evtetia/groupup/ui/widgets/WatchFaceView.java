/*
 * Draws a round clock face: a filled disc, a small centre dot, and hour and minute hands for a
 * stored time. The constructors build two anti-aliased paints, one for the disc and one white
 * paint shared by the dot and both hands. onMeasure stores the centre and radius that onDraw
 * reads, so drawing relies on a measure pass having run first. setTime turns a millisecond
 * timestamp into a fractional 12-hour hour and a minute, then calls invalidate so the view
 * repaints.
 */
package com.evtetia.groupup.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evtetia.groupup.R;
import com.evtetia.groupup.utils.ScalingUtil;

import java.util.Calendar;

public class WatchFaceView extends View {

    Paint watchFaceBackground;
    /**
     * Shared by the centre dot and both hands; only the AttributeSet constructor sets a stroke
     * width of 10 and round caps, while the others keep Paint's default stroke.
     */
    Paint watchFaceHands;

    private int viewWidth;
    private int viewHeight;
    private int centerX;
    private int centerY;
    private int radius;
    private int strokeWidth;

    /**
     * Time drawn until one is set; hour is a double so setTime can store values like 3.75.
     */
    double hour = 9;
    double minute = 30;

    ScalingUtil scalingUtil;

    public WatchFaceView(Context context) {
        super(context);
        watchFaceBackground = new Paint();
        watchFaceBackground.setColor(getResources().getColor(R.color.wheel_aqua));
        watchFaceBackground.setAntiAlias(true);

        watchFaceHands = new Paint();
        watchFaceHands.setColor(getResources().getColor(android.R.color.white));
        watchFaceHands.setAntiAlias(true);

        scalingUtil = ScalingUtil.getInstance();
    }

    /**
     * Calendar.HOUR runs 0 to 11, so noon gives 0; unlike setTime, no minute fraction is added to
     * hour here.
     */
    public WatchFaceView(Context context, int timestamp) {
        super(context);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        hour = calendar.get(Calendar.HOUR);
        minute = calendar.get(Calendar.MINUTE);

        watchFaceBackground = new Paint();
        watchFaceBackground.setColor(getResources().getColor(R.color.wheel_aqua));
        watchFaceBackground.setAntiAlias(true);

        watchFaceHands = new Paint();
        watchFaceHands.setColor(getResources().getColor(android.R.color.white));
        watchFaceHands.setAntiAlias(true);

        scalingUtil = ScalingUtil.getInstance();
    }

    public WatchFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        watchFaceBackground = new Paint();
        watchFaceBackground.setColor(getResources().getColor(R.color.wheel_aqua));
        watchFaceBackground.setAntiAlias(true);

        watchFaceHands = new Paint();
        watchFaceHands.setColor(getResources().getColor(android.R.color.white));
        watchFaceHands.setAntiAlias(true);
        watchFaceHands.setStrokeWidth(10);
        watchFaceHands.setStrokeCap(Paint.Cap.ROUND);

        scalingUtil = ScalingUtil.getInstance();
    }

    public WatchFaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        watchFaceBackground = new Paint();
        watchFaceBackground.setColor(getResources().getColor(R.color.wheel_aqua));
        watchFaceBackground.setAntiAlias(true);

        watchFaceHands = new Paint();
        watchFaceHands.setColor(getResources().getColor(android.R.color.white));
        watchFaceHands.setAntiAlias(true);

        scalingUtil = ScalingUtil.getInstance();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(centerX, centerY, radius, watchFaceBackground);
        canvas.drawCircle(centerX, centerY, scalingUtil.getPixels(6), watchFaceHands);

        // Both angles count counterclockwise from 12 o'clock and are then turned into standard
        // radians by subtracting from 90 degrees. For minute 15, minDegree is 270 and 90 − 270 =
        // −180 degrees, so cos is −1 and sin is 0.
        double minDegree = (60 - minute) * 6;
        double hourDegree = (12 - hour) * 30;
        double minuteRadians = ((90 - minDegree) * Math.PI) / 180;
        double hourRadians = ((90 - hourDegree) * Math.PI) / 180;

        float hourTranslationX = (float) (Math.cos(hourRadians) * (radius / 2));
        float hourTtranslationY = (float) (Math.sin(hourRadians) * (radius / 2));

        float minTranslationX = (float) (Math.cos(minuteRadians) * (radius - scalingUtil.getPixels(15)));
        float minTranslationY = (float) (Math.sin(minuteRadians) * (radius - scalingUtil.getPixels(15)));

        // Offsets are subtracted from the centre, and screen y grows downward. Minute 15 puts the
        // hand's end right of centre, at 3 o'clock; minute 30 gives sin −1 and puts the end below
        // centre.
        canvas.drawLine(centerX, centerY, centerX - hourTranslationX, centerY - hourTtranslationY, watchFaceHands);
        canvas.drawLine(centerX, centerY, centerX - minTranslationX, centerY - minTranslationY, watchFaceHands);

    }

    /**
     * Radius is half the shorter side minus strokeWidth; a 200 by 300 view gives centre (100, 150)
     * and radius 100 − strokeWidth.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec, widthMeasureSpec);

        viewWidth = width;
        viewHeight = height;
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;

        radius = 0;

        if (viewWidth > viewHeight) {
            radius = (viewHeight / 2) - strokeWidth;
        } else {
            radius = (viewWidth / 2) - strokeWidth;
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Uses the spec size only for EXACTLY; otherwise it returns the width stored by the last
     * measure, which is 0 before any measure has run.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = viewWidth;
        }
        return result;
    }

    private int measureHeight(int measureSpecHeight, int measureSpecWidth) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpecHeight);
        int specSize = MeasureSpec.getSize(measureSpecHeight);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = viewHeight;
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Example: 3:45 gives hour 3.75, so hourDegree is (12 − 3.75) × 30 = 247.5 and the hour hand
     * sits three quarters of the way toward 4.
     */
    public void setTime(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        hour = calendar.get(Calendar.HOUR);
        minute = calendar.get(Calendar.MINUTE);

        hour += minute / 60.0;
        invalidate();
    }
}
