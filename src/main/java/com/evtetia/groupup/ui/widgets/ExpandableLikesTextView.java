/*
 * Shows a comma-separated list of likers, either shortened to about trimLength characters with a
 * "+N" count of the rest, or in full. setLikers builds both strings and displays one of them;
 * toggle switches between them and also switches the line limit. Both strings are rendered through
 * Html.fromHtml, so names are read as HTML.
 */
package com.evtetia.groupup.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evtetia.groupup.R;

import java.util.List;

public class ExpandableLikesTextView extends TextView {
    // Default length of trimmed text
    private static final int DEFAULT_TRIM_LENGTH = 100;
    // Default number of displayed lines
    private int DEFAULT_MAX_LINES = 4;
    private String ELLIPSIS = "...";
    // If true, the trimmed likers text is shown, otherwise the full list
    private boolean trim = true;
    private CharSequence originalText;
    private CharSequence trimmedText;
    /**
     * Saved by setLikers so that toggle redraws with the same buffer type.
     */
    private BufferType bufferType;
    // Maximum number of characters of the trimmed likers text
    private int trimLength;

    public ExpandableLikesTextView(final Context context) {
        this(context, null);
    }

    public ExpandableLikesTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
        // The trimLength attribute sets the character budget, 100 if absent.
        this.trimLength = ta.getInt(R.styleable.ExpandableTextView_trimLength, DEFAULT_TRIM_LENGTH);
        ta.recycle();
    }

    public void toggle() {
        trim = !trim;
        setText();
        requestFocusFromTouch();
    }

    private void setText() {
        super.setText(Html.fromHtml(String.valueOf(getDisplayableText())), bufferType);
    }

    /**
     * Also sets the line limit as a side effect: the configured default when trimmed, unlimited
     * when full. This is why setMaxDefaultLines takes effect only at the next redraw.
     */
    private CharSequence getDisplayableText() {
        CharSequence textToUse;
        if (trim) {
            textToUse = trimmedText;
            setMaxLines(DEFAULT_MAX_LINES);
        } else {
            textToUse = originalText;
            setMaxLines(Integer.MAX_VALUE);
        }
        return textToUse;
    }

    public void setLikers(@NonNull List<String> likersArray, BufferType bufferType) {
        this.bufferType = bufferType;
        StringBuilder originalBuilder = new StringBuilder();
        for (int i = 0; i < likersArray.size(); i++) {
            String liker = likersArray.get(i);
            originalBuilder.append(liker);
            // The separator goes only between names, so an empty list yields empty text.
            if (i < likersArray.size() - 1) {
                originalBuilder.append(", ");
            }
        }
        originalText = originalBuilder.toString();
        trimmedText = getTrimmedText(likersArray);
        setText();
    }

    private CharSequence getTrimmedText(List<String> likersArray) {
        StringBuilder trimmedBuilder = new StringBuilder();
        for (int i = 0; i < likersArray.size(); i++) {
            String liker = likersArray.get(i);
            trimmedBuilder.append(liker);
            if (i < likersArray.size() - 1) {
                // A comma and the next name are added only if the result stays within trimLength;
                // otherwise ", +N" counts the names left out. Example: trimLength 10 with Ann,
                // Bob, Carol gives "Ann, Bob, +1", since "Ann, Bob, Carol" would be 15. The first
                // name is always kept whole, and the suffix may go past the limit.
                if (trimmedBuilder.length() < trimLength && trimmedBuilder.length() + 2 + likersArray.get(i + 1).length() <= trimLength) {
                    trimmedBuilder.append(", ");
                } else {
                    // will add the count of additional likers
                    trimmedBuilder.append(", +");
                    trimmedBuilder.append(String.valueOf(likersArray.size() - i - 1));
                    break;
                }
            }
        }
        return trimmedBuilder.toString();
    }

    public CharSequence getOriginalText() {
        return originalText;
    }

    public void setMaxDefaultLines(int defaultLines) {
        this.DEFAULT_MAX_LINES = defaultLines;
    }

    public void setELLIPSIS(String ELLIPSIS) {
        this.ELLIPSIS = ELLIPSIS;
    }

    public int getTrimLength() {
        return trimLength;
    }
}
