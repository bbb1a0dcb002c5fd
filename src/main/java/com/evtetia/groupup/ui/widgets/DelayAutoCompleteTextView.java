/*
 * An AutoCompleteTextView that waits for typing to pause before it filters. An optional progress
 * bar shows while it waits and filters, and an optional done icon shows once results arrive. Each
 * filter request cancels the pending one and schedules a new message, whose handler runs the
 * superclass filtering with the latest text. The done icon closes the suggestions, clears the text
 * and hides the keyboard.
 */
package com.evtetia.groupup.ui.widgets;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class DelayAutoCompleteTextView extends AutoCompleteTextView {
    private static final int MESSAGE_TEXT_CHANGED = 100;
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 750;

    private boolean filterEnabled = true;
    private int mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;
    private ProgressBar mLoadingIndicator;
    private ImageView doneIcon;

    /**
     * Runs on the thread that created the view. obtainMessage(what, obj) leaves arg1 at 0, so the
     * superclass always receives keyCode 0.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setDropDownBackgroundResource(android.R.color.white);
        }
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        mLoadingIndicator = progressBar;
    }

    public void setFilterEnabled(boolean enabled) {
        this.filterEnabled = enabled;
    }

    /**
     * The icon must not be null, since its click listener is attached right away.
     */
    public void setDoneIcon(ImageView imageButton) {
        this.doneIcon = imageButton;
        doneIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                done(v);
            }
        });
    }

    /**
     * A new delay applies from the next filter request; a message already queued keeps its time.
     */
    public void setAutoCompleteDelay(int autoCompleteDelay) {
        mAutoCompleteDelay = autoCompleteDelay;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // With filtering disabled, requests are dropped and no indicator is shown.
        if (filterEnabled) {
            if (mLoadingIndicator != null) {
                mLoadingIndicator.setVisibility(View.VISIBLE);
            }
            if (doneIcon != null) {
                doneIcon.setVisibility(View.GONE);
            }
            // Example: with the 750 ms default, typing "a", "ab", "abc" 200 ms apart filters only
            // "abc", 750 ms after the last key.
            mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text), mAutoCompleteDelay);
        }
    }

    @Override
    public void onFilterComplete(int count) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.GONE);
        }
        // Every completed filter hides the keyboard, whatever the result count.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);

        if (doneIcon != null) {
            doneIcon.setVisibility(View.VISIBLE);
        }

        super.onFilterComplete(count);
    }

    @Override
    public void dismissDropDown() {
        // Hiding the icon here also covers the done action, which calls this first.
        super.dismissDropDown();
        if (doneIcon != null) {
            doneIcon.setVisibility(View.GONE);
        }
    }

    private void done(View v) {
        dismissDropDown();
        setText("");
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
