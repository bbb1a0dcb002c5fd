/*
 * Shows a Phrase as a tag-like text chip inside a LinearLayout, inflating one of two layouts
 * depending on the liner flag and taking the TextView with id tag_textview from it. The
 * four-argument constructor uses an outline drawable with groupup_blue text, while the (context,
 * phrase, liner) constructor fills the background with the phrase's background colour through a
 * SRC_IN colour filter and uses its foreground colour for the text. setFaded re-tints the
 * background at 40% alpha, and setText and setTextColor go straight to the TextView. The XML
 * constructors inflate nothing, so textView and phrase stay null for views built that way.
 */
package com.evtetia.groupup.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtetia.groupup.R;
import com.evtetia.groupup.models.Phrase;
import com.evtetia.groupup.utils.ScalingUtil;

public class PhraseView extends LinearLayout {

    public Phrase phrase;
    /**
     * Read only when colouring the background; it starts false, so the constructors always tint at
     * full alpha and only setFaded changes it.
     */
    boolean faded = false;

    public TextView textView;


    public PhraseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhraseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PhraseView(Context context, Phrase phrase, Boolean addMyOwn, boolean liner) {
        super(context);

        this.phrase = phrase;

        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        // liner false gives a wrap-content chip with 16-unit top, right and bottom margins; true
        // gives a full-width row with no margins, as set below.
        if(!liner) {
            view = inflater.inflate(R.layout.phrase_view_layout, this, true);
        }else{
            view = inflater.inflate(R.layout.phrase_view_linear_layout, this, true);
        }
        Drawable bgDrawable = ContextCompat.getDrawable(context,R.drawable.phrase_view_stroke_only_drawable);

        textView = (TextView)view.findViewById(R.id.tag_textview);
        textView.setTextColor(getResources().getColor(R.color.groupup_blue));
        textView.setText(phrase.getPhraseString());
        textView.setBackground(bgDrawable);

        if(!liner) {
            LayoutParams params =
                    new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, ScalingUtil.getInstance().getPixels(16), ScalingUtil.getInstance().getPixels(16), ScalingUtil.getInstance().getPixels(16));
            setLayoutParams(params);
        }else{
            LayoutParams params =
                    new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setLayoutParams(params);
        }
    }

    public PhraseView(Context context, Phrase phrase, boolean liner) {
        super(context);

        this.phrase = phrase;

        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        if(!liner) {
            view = inflater.inflate(R.layout.phrase_view_layout, this, true);
        }else{
            view = inflater.inflate(R.layout.phrase_view_linear_layout, this, true);
        }

        Drawable bgDrawable = context.getResources().getDrawable(R.drawable.phrase_view_drawable);
        float alpha = faded ? .4f : 1.0f;
        // getBgColor and getFgColor must return strings Color.parseColor accepts, such as
        // "#RRGGBB" or "#AARRGGBB", otherwise it throws IllegalArgumentException.
        int color = adjustAlpha(Color.parseColor(phrase.getBgColor()), alpha);
        // SRC_IN keeps the drawable's shape and replaces its colour with the given one, so one
        // drawable resource serves any phrase colour.
        bgDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

        textView = (TextView)view.findViewById(R.id.tag_textview);

        textView.setTextColor(Color.parseColor(phrase.getFgColor()));
        textView.setText(phrase.getPhraseString());
        textView.setBackground(bgDrawable);

        if(!liner) {
            LayoutParams params =
                    new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, ScalingUtil.getInstance().getPixels(16), ScalingUtil.getInstance().getPixels(16), ScalingUtil.getInstance().getPixels(16));
            setLayoutParams(params);
        }else{
            LayoutParams params =
                    new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setLayoutParams(params);
        }
    }

    public Phrase getPhrase() {
        return phrase;
    }

    /**
     * Scales only the alpha channel: an opaque colour (alpha 255) with factor 0.4 gives
     * round(102.0) = 102, and one at alpha 128 gives 51, while red, green and blue stay unchanged.
     */
    private int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Rebuilds the background from phrase_view_drawable tinted with the phrase background colour,
     * so a chip made with the outline constructor takes the filled look after this call; the text
     * colour is left as it was.
     */
    public void setFaded(boolean b) {
        faded = b;
        Drawable bgDrawable = getResources().getDrawable(R.drawable.phrase_view_drawable);
        float alpha = faded ? .4f : 1.0f;
        int color = adjustAlpha(Color.parseColor(phrase.getBgColor()), alpha);
        bgDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        textView.setBackground(bgDrawable);
    }

    public void setTextColor(int color){
        textView.setTextColor(color);
    }

    public void setText(String string){
        textView.setText(string);
    }
}
