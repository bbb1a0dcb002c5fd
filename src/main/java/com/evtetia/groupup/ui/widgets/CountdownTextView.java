/*
 * Shows a live "DD:HH:MM:SS" countdown to a given time; once that time is reached it shows a
 * started message and notifies a listener. setTime starts a one-second animation, and on its first
 * frame a Runnable is posted that updates the text and reposts itself every second on the
 * animation's Handler. Detaching removes the pending ticks. Attaching again restarts the loop
 * unless it has already finished.
 */
package com.evtetia.groupup.ui.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import java.util.Date;

public class CountdownTextView extends TextView {

    /**
     * Read by the Runnable on every tick; setTime always assigns it before starting an animation.
     */
    private Date eventDate;
    private Date currentDate;

    private CountdownEventListener mListener;

    private CountdownAnimation mAnimation;

    public CountdownTextView(Context context) {
        super(context);
    }

    public CountdownTextView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public CountdownTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs, defStyle);
    }

    /**
     * Each call starts a new animation and stops the countdown loop of the previous one.
     */
    public void setTime(long eventDateMillis){
        this.eventDate = new Date(eventDateMillis);

        if (mAnimation != null) {
            mAnimation.stop();
        }
        mAnimation = new CountdownAnimation();
        startAnimation(mAnimation);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow removed the pending ticks, so an unfinished countdown is restarted
        // with a fresh animation.
        if (mAnimation != null && !mAnimation.mFinished && eventDate != null) {
            setTime(eventDate.getTime());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimation != null) {
            mAnimation.stop();
        }
        super.onDetachedFromWindow();
    }

    /**
     * This animation applies no transformation of its own. Its frame callback is only the point
     * where the countdown loop gets posted.
     */
    public class CountdownAnimation extends Animation {

        public CountdownAnimation(){
            setInterpolator(new AccelerateInterpolator());
            setDuration(1000);
        }

        /**
         * The no-argument Handler binds to the looper of the thread that creates the animation,
         * which is the thread running setTime.
         */
        Handler mHandler = new Handler();

        private boolean mPosted;

        boolean mFinished;

        /**
         * Removes every pending tick of this animation and leaves mFinished unchanged.
         */
        void stop() {
            mHandler.removeCallbacksAndMessages(null);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            super.applyTransformation(interpolatedTime, t);

            // applyTransformation runs on every frame of the 1000 ms animation. The flag makes
            // sure the loop is posted only once per animation instance.
            if (mPosted) {
                return;
            }
            mPosted = true;

            Runnable mCountDown = new Runnable() {
                public void run() {
                    if (eventDate.getTime() > System.currentTimeMillis()) {
                        long different = eventDate.getTime() - System
                                .currentTimeMillis();

                        long secondsInMilli = 1000;
                        long minutesInMilli = secondsInMilli * 60;
                        long hoursInMilli = minutesInMilli * 60;
                        long daysInMilli = hoursInMilli * 24;

                        // Example: 90061000 ms left is 1 day, 1 hour, 1 minute and 1 second, shown
                        // as "01:01:01:01". A count of 100 or more days prints with more digits.
                        long elapsedDays = different / daysInMilli;
                        different = different % daysInMilli;

                        long elapsedHours = different / hoursInMilli;
                        different = different % hoursInMilli;

                        long elapsedMinutes = different / minutesInMilli;
                        different = different % minutesInMilli;

                        long elapsedSeconds = different / secondsInMilli;

                        String timeLeft = String.format("%02d:%02d:%02d:%02d",elapsedDays,elapsedHours,elapsedMinutes,elapsedSeconds);

                        setText(timeLeft);
                        // Each tick is scheduled 1000 ms after the previous run, and the remaining
                        // time is recomputed from the clock each time, so any delay does not add
                        // up in the display.
                        mHandler.postDelayed(this, 1000);
                    } else {
                        //If Event has started
                        setText("The event has started!");
                        // The listener fires once when the running loop reaches the event.
                        mFinished = true;
                        if (mListener != null) {
                            mListener.onEvent();
                        }
                    }
                }
            };

            mHandler.post(mCountDown);
        }
    }

    public interface CountdownEventListener {
        public void onEvent();
    }

    public void setCountdownDoneListener(final CountdownEventListener listener){
        mListener = listener;
    }

}
