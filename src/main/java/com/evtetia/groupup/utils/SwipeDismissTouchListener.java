/*
 * A touch listener bound to one row view that tracks a single gesture from ACTION_DOWN to UP or
 * CANCEL. DOWN records the start point and obtains a VelocityTracker only when canDismiss allows
 * it. MOVE decides when the gesture becomes a horizontal swipe and then drags and fades the row.
 * UP chooses dismissal or spring-back from distance and velocity, and performDismiss collapses the
 * height before reporting. A non-null tracker marks an active, dismissable gesture, and
 * resetTracking ends it.
 */
package com.evtetia.groupup.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Lets a row be swiped sideways to dismiss it. A swipe past half the row's width, or a fast
 * enough fling, slides the row out, collapses its height and then calls
 * {@link DismissCallbacks#onDismiss}; a shorter swipe springs back. Taps are left to the row's own
 * click listener. After onDismiss the row's alpha, translation and height are restored, so a
 * recycled row looks normal again.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;
    /**
     * Starting at 1 makes onTouch re-read the width until the row has been laid out (width 2 or
     * more). After that the width is kept, and it also keeps the alpha division away from zero.
     */
    private int viewWidth = 1;

    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * The slop, signed in the swipe's direction, is subtracted from the translation so the row
     * does not jump by the slop when the swipe starts.
     */
    private int swipingSlop;
    private VelocityTracker velocityTracker;
    /**
     * The horizontal offset added back to every incoming event at the top of onTouch. It holds the
     * last drag distance and is cleared to 0 when a gesture ends.
     */
    private float translationX;

    public interface DismissCallbacks {
        /**
         * Whether the row holding this token may be swiped away.
         */
        boolean canDismiss(Object token);

        /**
         * The row has been swiped out and collapsed; the caller removes it from its data.
         */
        void onDismiss(View view, Object token);
    }

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        slop = vc.getScaledTouchSlop();
        // The fling threshold is 16 times the system minimum, so only a quick flick dismisses a
        // row that has not been dragged past half its width.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // The same short duration is used for the slide-out, the spring-back and the height
        // collapse.
        animationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // The movement is taken relative to the screen, since the view itself moves.
        motionEvent.offsetLocation(translationX, 0);

        if (viewWidth < 2) {
            viewWidth = view.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();
                // When canDismiss is false no tracker is created, so MOVE, UP and CANCEL all break
                // out and the row behaves as an ordinary view for the whole gesture.
                if (callbacks.canDismiss(token)) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(motionEvent);
                }
                // Not consumed, so the row still gets its click.
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }
                float deltaX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                // A unit of 1000 gives pixels per second, the same unit as the ViewConfiguration
                // fling limits.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // A row 600 px wide released 350 px to the right passes the 300 px half (integer
                // division) and slides out to the right. A tap never reaches this test, because
                // swiping is still false.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // A fling counts only in the direction of the swipe.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // Dragging right and then flinging right gives dismiss true to the right.
                    // Dragging right and then flinging left gives dismiss false, so the row
                    // springs back.
                    dismissRight = velocityX > 0;
                }
                if (dismiss) {
                    // The row slides a full width off in the chosen direction while fading, and
                    // performDismiss runs only after that animation ends.
                    view.animate()
                            .translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(animationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss();
                                }
                            });
                } else if (swiping) {
                    // A swipe that fell short animates back to its place. A plain tap leaves the
                    // view untouched.
                    view.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animationTime)
                            .setListener(null);
                }
                // Tracking is cleared at once, and the started animations carry on by themselves.
                resetTracking();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }
                // A cancel restores the row even when no swipe had begun, which is harmless
                // because the row is then already in place.
                view.animate()
                        .translationX(0)
                        .alpha(1)
                        .setDuration(animationTime)
                        .setListener(null);
                resetTracking();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    break;
                }
                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // The swipe starts once the horizontal movement passes the slop and the vertical
                // movement stays under half of it. With slop 24, deltaX 40 and deltaY 15 qualifies
                // (15 < 20), but deltaY 25 does not.
                if (Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    swipingSlop = (deltaX > 0 ? slop : -slop);
                    // The list must not scroll or take the gesture while the row is swiped.
                    view.getParent().requestDisallowInterceptTouchEvent(true);

                    // The row's pending press or click is cancelled.
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    // The event's pointer index goes into the action's pointer bits, so the
                    // synthetic cancel has the same pointer layout as the move it copies.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL
                            | (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    view.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    translationX = deltaX;
                    // With slop 24 and a drag of 100 px right, the translation is 76, so the row
                    // starts moving from zero at the moment the swipe begins.
                    view.setTranslationX(deltaX - swipingSlop);
                    // Opacity falls linearly to 0 at half the width: a 600 px row dragged 150 px
                    // gets 1 - 300/600 = 0.5.
                    view.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
                    return true;
                }
                break;
            }
        }
        // Everything not consumed above returns false, so the row and its parent list still
        // receive the event.
        return false;
    }

    /**
     * Collapses the row's height, then reports the dismissal and restores the row.
     */
    private void performDismiss() {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        // The layout height, which may be WRAP_CONTENT or MATCH_PARENT, is kept apart from the
        // measured pixel height the collapse starts from, so the original setting can be restored.
        final int originalLayoutHeight = lp.height;
        final int originalHeight = view.getHeight();

        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onDismiss runs while the row is collapsed and invisible, and only then are
                // alpha, translation and the original layout height put back.
                callbacks.onDismiss(view, token);
                view.setAlpha(1f);
                view.setTranslationX(0);
                lp.height = originalLayoutHeight;
                view.setLayoutParams(lp);
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes the animated height into the layout params and re-applies
                // them, shrinking the row down to 1 px.
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                view.setLayoutParams(lp);
            }
        });
        animator.start();
    }

    /** Ends the gesture being tracked: an up or a cancel. */
    private void resetTracking() {
        // Both callers check that the tracker is non-null before calling, so recycle never sees
        // null.
        velocityTracker.recycle();
        velocityTracker = null;
        translationX = 0;
        downX = 0;
        downY = 0;
        swiping = false;
    }
}
