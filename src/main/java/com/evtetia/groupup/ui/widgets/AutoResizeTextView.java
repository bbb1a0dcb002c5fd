/*
 * Fits text into the view by shrinking its size in fixed pixel steps. Any change of text or of
 * view size sets a flag, and the next layout pass measures the text with a copied paint. Each fit
 * starts again from the size read at construction. The chosen size is applied in pixels before the
 * normal layout runs, so that pass lays out the final size.
 */
package com.evtetia.groupup.ui.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text until it fits the view's bounds. The text size set in XML is
 * the largest size used; the text never gets smaller than 12sp.
 */
public class AutoResizeTextView extends TextView {
    private static final float MIN_TEXT_SIZE_SP = 12;
    /**
     * Each step shrinks the text by this many pixels.
     */
    private static final float STEP_PX = 2;

    /**
     * Captured in pixels from the XML text size before any shrinking, so every fit restarts from
     * it.
     */
    private final float maxTextSize;
    private final float minTextSize;
    private boolean needsResize = true;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
        // Capped at the XML size, so a view declared smaller than 12sp never shrinks.
        minTextSize = Math.min(maxTextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                MIN_TEXT_SIZE_SP, context.getResources().getDisplayMetrics()));
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // TextView skips the layout pass when the new text keeps the same height.
        needsResize = true;
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || needsResize) {
            // Compound paddings include any drawables beside the text, so only the area the text
            // can use is measured.
            int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
            resizeText(width, height);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Starts from the XML size and steps down while the wrapped text is taller than the room.
     */
    private void resizeText(int width, int height) {
        CharSequence text = getText();
        // The constructor has not finished when the first text is set; nothing to fit yet.
        if (maxTextSize == 0 || text == null || text.length() == 0 || width <= 0 || height <= 0) {
            return;
        }
        // Cleared only after the guard passes, so a skipped fit is tried again on the next layout.
        needsResize = false;

        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        while (size > minTextSize && measureHeight(text, paint, width) > height) {
            // Clamped so the last step lands exactly on the minimum; e.g. from 41px with a 36px
            // minimum the sizes tried are 41, 39, 37 and 36.
            size = Math.max(minTextSize, size - STEP_PX);
            paint.setTextSize(size);
        }
        // Skipping an equal size avoids a needless extra layout request.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private int measureHeight(CharSequence text, TextPaint paint, int width) {
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        return layout.getHeight();
    }
}
