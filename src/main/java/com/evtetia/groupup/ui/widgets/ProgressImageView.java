/*
 * Wraps an ImageView with an overlay that shows a spinner, a media-type label or an error label
 * while content loads. initialize reads isMini, showProgress and placeholderColor from XML,
 * inflates progress_imageview_layout and keeps references to its image, overlay layout, spinner
 * and label. Mini mode hides the label, centres the overlay on a transparent background and
 * removes the spinner's left margin. Callers then switch the overlay between states with
 * showProgress, showError and showContentType, using setContentType to set the label text.
 */
package com.evtetia.groupup.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtetia.groupup.R;

public class ProgressImageView extends RelativeLayout {

    public ImageView image;
    public LinearLayout progressLayout;
    public TextView typeTextView;

    private boolean isMini = false;
    private boolean showProgress = true;
    private ProgressBar progressBar;
    private int bgColor = 0xF0F0F3;

    public ProgressImageView(Context context) {
        super(context);
        // The code-only constructor passes null attributes, so the field defaults apply: not mini,
        // progress shown, default placeholder colour.
        initialize(context, null);
    }

    public ProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public ProgressImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    private void initialize(Context context, @Nullable AttributeSet attrs) {

        if (attrs != null) {
            final TypedArray retrieveAttributes = context.obtainStyledAttributes(attrs, R.styleable.ProgressImageView);
            // If true for the attribute app:isMini then use a smaller progress bar
            this.isMini = retrieveAttributes.getBoolean(R.styleable.ProgressImageView_isMini, false);
            // If false for the attribute app:showProgress then don't show the progress bar at all
            this.showProgress = retrieveAttributes.getBoolean(R.styleable.ProgressImageView_showProgress, true);
            this.bgColor = retrieveAttributes.getColor(R.styleable.ProgressImageView_placeholderColor, 0xF0F0F3);
            // recycle hands the TypedArray back to the framework once the three values are read;
            // the array must not be used afterwards.
            retrieveAttributes.recycle();
        }

        this.setGravity(Gravity.CENTER_VERTICAL);

        // Inflate view
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.progress_imageview_layout, this, true);
        this.image = (ImageView) view.findViewById(R.id.imageview);
        this.progressLayout = (LinearLayout) view.findViewById(R.id.progress_imageview_layout);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_imageview);
        this.typeTextView = (TextView) view.findViewById(R.id.progress_content_type_textview);

        // When showProgress is false the overlay starts hidden, but later calls to
        // showProgress(true) or showContentType can still show it.
        this.progressLayout.setVisibility(showProgress ? VISIBLE : GONE);

        image.setBackgroundColor(bgColor);

        // if we should draw a mini progress bar
        if (isMini) {
            typeTextView.setVisibility(GONE);
            // Align center
            FrameLayout.LayoutParams frameLayoutParams =
                    (FrameLayout.LayoutParams) progressLayout.getLayoutParams();
            frameLayoutParams.gravity = Gravity.CENTER;
            progressLayout.setLayoutParams(frameLayoutParams);
            progressLayout.setBackgroundColor(Color.TRANSPARENT);
            // Remove left margin
            LinearLayout.LayoutParams linearLayoutParams =
                    (LinearLayout.LayoutParams) progressBar.getLayoutParams();
            linearLayoutParams.leftMargin = 0;
            progressBar.setLayoutParams(linearLayoutParams);

        }
    }

    /**
     * Show or dismiss the progress indicator in the view
     * @param showProgress      True if progress indicator should show
     */
    public void showProgress(boolean showProgress) {
        // Showing also re-shows the spinner, which showError and showContentType hide; hiding only
        // hides the overlay and leaves the spinner's own visibility as it was.
        if (showProgress) {
            progressBar.setVisibility(VISIBLE);
            progressLayout.setVisibility(VISIBLE);
        }else {
            progressLayout.setVisibility(GONE);
        }
    }

    /**
     * Provides a visual indicator if there was an error receiving media
     */
    public void showError() {
        // The overlay keeps its current visibility; in mini mode the label is hidden, so an error
        // shows only as the spinner disappearing.
        typeTextView.setText("Error");
        progressBar.setVisibility(GONE);
    }


    /**
     * Shows the type of media we are requesting
     */
    public void showContentType() {
        // Does nothing in mini mode, where the label is hidden and the overlay is transparent.
        if(!isMini) {
            typeTextView.setVisibility(VISIBLE);
            progressLayout.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);
        }
    }

    /**
     * Sets the label text only; showContentType makes it visible.
     */
    public void setContentType(String type) {
        typeTextView.setText(type);
    }
}
