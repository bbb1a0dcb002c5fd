/*
 * Renders a square share image: the source photo as background, a translucent tint over it, a
 * caption shrunk until it fits, and optionally a bottom banner with text and the launcher icon.
 * initialize builds the paints once, and generateShareMeme draws with them. Along the way it calls
 * resizeText, which writes the fitted size back into the paint it is given. Fitting starts from
 * the paint's current size and only ever shrinks. So a reused instance never grows its text back
 * for a later, shorter caption.
 */
package com.evtetia.groupup.features;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.evtetia.groupup.R;
import com.evtetia.groupup.utils.ImageServices;

public class MemeShareFeatureImpl {

    Paint gradientPaint;
    TextPaint bannerTextPaint;
    Paint bannerPaint;
    TextPaint memePaint;
    Paint waterMarkPaint;
    /**
     * Floor for resizeText's shrinking, in pixels; text that still does not fit at this size is
     * left at it.
     */
    public static final float MIN_TEXT_SIZE = 20;
    /**
     * Starting size for the current resizeText call, read again from the paint on each call.
     */
    private float mTextSize;
    private static final String mEllipsis = "...";
    /**
     * Width and height, in pixels, of every generated image.
     */
    public static final int SHARE_SIZE = 1242;
    private boolean mNeedsResize = false;
    /**
     * 0 means no cap; a positive value limits the size that resizeText starts from.
     */
    private float mMaxTextSize = 0;
    private float mMinTextSize = MIN_TEXT_SIZE;
    /**
     * Line spacing for resizeText's measuring layouts; 1.0 and 0.0 match the layouts that
     * generateShareMeme draws with.
     */
    private float mSpacingMult = 1.0f;
    private float mSpacingAdd = 0.0f;
    private boolean mAddEllipsis = true;
    /**
     * Rectangles reused by getTextBounds, so a render does not allocate new ones.
     */
    Rect textBounds;
    Rect bannerTextBounds;

    public MemeShareFeatureImpl(Context context) {
        initialize(context);
    }

    public void initialize(Context context) {

        gradientPaint = new Paint();
        gradientPaint.setColor(context.getResources().getColor(R.color.groupup_blue));
        // Alpha 130 of 255 keeps the photo visible under the tint.
        gradientPaint.setAlpha(130);

        //Initialize Text Paint
        memePaint = new TextPaint();
        memePaint.setColor(Color.WHITE);
        memePaint.setTextAlign(Paint.Align.LEFT);
        memePaint.setTextSize(context.getResources().getDimension(R.dimen.social_share_activity_text_size));
        memePaint.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
        memePaint.setAntiAlias(true);
        memePaint.setDither(true);

        //Banner Paint
        bannerPaint = new Paint();
        bannerPaint.setColor(Color.WHITE);
        bannerPaint.setAlpha(200);

        //Initialize Text Paint
        bannerTextPaint = new TextPaint();
        bannerTextPaint.setColor(Color.BLACK);
        bannerTextPaint.setTextAlign(Paint.Align.LEFT);
        bannerTextPaint.setTextSize(context.getResources().getDimension(R.dimen.social_share_banner_text_size));
        bannerTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        bannerTextPaint.setAntiAlias(true);
        bannerTextPaint.setDither(true);

        waterMarkPaint = new Paint();
        waterMarkPaint.setAntiAlias(true);
        waterMarkPaint.setDither(true);
        textBounds = new Rect();
        bannerTextBounds = new Rect();
    }

    public Bitmap generateShareMeme(Context context, @NonNull Bitmap srcBmp, String memeText, boolean showWaterMark) {

        Bitmap bgBitmap = null;
        // ARGB_4444 stores two bytes per pixel, half as many as ARGB_8888, for the SHARE_SIZE
        // square canvas.
        bgBitmap = Bitmap.createBitmap(SHARE_SIZE, SHARE_SIZE, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bgBitmap);
        Paint paint = new Paint();
        // Filtering smooths the photo when it is drawn onto the canvas.
        paint.setFilterBitmap(true);
        canvas.drawBitmap(ImageServices.scaleCenterCrop(srcBmp, SHARE_SIZE, SHARE_SIZE),0,0,paint);

        // Half of the horizontal margin dimension insets the caption on the left and top, and the
        // logo on the right.
        float leftMargin = context.getResources().getDimension(R.dimen.activity_horizontal_margin)/2;

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        canvas.drawRect(0, 0, width, height, gradientPaint);

        // The caption box is the width between both margins by 70% of the height, e.g. 1210 by 869
        // for a 1242 px canvas and a 16 px leftMargin. Afterwards memePaint holds the fitted size
        // that the layout below uses.
        resizeText(memePaint, memeText, (int) (width - 2 * leftMargin), (int)(height*0.7));
        memePaint.getTextBounds(memeText, 0, memeText.length(), textBounds);

        // Layout width leaves leftMargin on both sides, so lines stay inside the canvas after the
        // left shift.
        StaticLayout mTextLayout = new StaticLayout(
                memeText,
                memePaint,
                (int) (width - 2 * leftMargin),
                Layout.Alignment.ALIGN_NORMAL,
                (float) 1.0,
                (float) 0.0,
                false);
        // The translation moves the layout's origin to (leftMargin, leftMargin); restore undoes
        // it, so the banner below is drawn in plain canvas coordinates.
        canvas.save();
        canvas.translate(leftMargin, leftMargin); // position the text
        mTextLayout.draw(canvas);
        canvas.restore();

        if (showWaterMark) {
            // The banner is the bottom 20% of the image: 248 px of a 1242 px canvas.
            int bgBottomHeight = (int) (height * 0.20);
            String bannerText = "Download GroupUp now to join! shareapp.example";

            canvas.drawRect(0, height - bgBottomHeight, width, height, this.bannerPaint);

            // The banner text gets only 70% of the width, leaving the right part free for the
            // logo.
            resizeText(this.bannerTextPaint, bannerText, (int) (width * 0.7), bgBottomHeight);
            this.bannerTextPaint.getTextBounds(bannerText, 0, bannerText.length(), bannerTextBounds);

            StaticLayout bannerTextLayout = new StaticLayout(
                    bannerText,
                    this.bannerTextPaint,
                    (int) (width * 0.7),
                    Layout.Alignment.ALIGN_NORMAL,
                    (float) 1.0,
                    (float) 0.0,
                    false);
            canvas.save();
            // Centres the text block in the banner; a layout taller than the banner gives a
            // negative margin, so the text starts above the banner.
            int topMargin = (bgBottomHeight - bannerTextLayout.getHeight()) / 2;
            canvas.translate(leftMargin, height - bgBottomHeight + topMargin); // position the text
            bannerTextLayout.draw(canvas);
            canvas.restore();

            Bitmap guFlower = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
            // The logo is 70% of the banner height: 173 px for a 248 px banner. It sits (248 -
            // 173) / 2 = 37 px below the banner's top and leftMargin from the right edge.
            int logo_size = (int) (bgBottomHeight * 0.7);
            guFlower = Bitmap.createScaledBitmap(guFlower, logo_size, logo_size, false);
            int marginTop = (bgBottomHeight - logo_size) / 2;
            canvas.drawBitmap(guFlower, width - leftMargin - logo_size, height - bgBottomHeight + marginTop, this.waterMarkPaint);

        }
        return bgBitmap;
    }



    /**
     * Shrinks textPaint's size in 2 px steps until text wrapped at width is no taller than height,
     * or until it reaches mMinTextSize, then sets that size on the paint. Null or empty text, a
     * non-positive box or a zero size return with the paint unchanged. Example: starting at 60
     * with text that first fits at 52, the sizes 58, 56, 54 and 52 are tried and 52 is kept.
     */
    public void resizeText(TextPaint textPaint, String memeText, int width, int height) {
        mTextSize = textPaint.getTextSize();
        CharSequence text = memeText;
        if (text == null || text.length() == 0 || height <= 0 || width <= 0 || mTextSize == 0) {
            return;
        }

        float textSize = textPaint.getTextSize();
        float higherSize = mTextSize;
        if (mMaxTextSize > 0) {
            higherSize = Math.min(mTextSize, mMaxTextSize);
        }
        textSize = higherSize;
        int textHeight = getTextHeight(text, textPaint, width, textSize);
        while (textHeight > height && textSize > mMinTextSize) {
            // Clamping lands exactly on the minimum, e.g. 21 becomes 20 rather than 19, which lets
            // the equality test below recognise it.
            textSize = Math.max(textSize - 2, mMinTextSize);
            textHeight = getTextHeight(text, textPaint, width, textSize);

        }
        if (mAddEllipsis && textSize == mMinTextSize && textHeight > height) {
            // text still doesn't fit at the minimum size, so measure where an ellipsis
            // would have to go

            TextPaint paint = new TextPaint(textPaint);
            StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, false);
            // Check that we have a least one line of rendered text
            if (layout.getLineCount() > 0) {
                // The line at the specific vertical position would be cut off,
                // so look at the previous line
                int lastLine = layout.getLineForVertical(height) - 1;
                // lastLine is negative when height falls inside the first line, and then nothing
                // is trimmed.
                if (lastLine >= 0) {
                    int lineStart = layout.getLineStart(lastLine);
                    int lineEnd = layout.getLineEnd(lastLine);
                    float lineWidth = layout.getLineWidth(lastLine);
                    float ellipseWidth = textPaint.measureText(mEllipsis);
                    // Trim characters off until we have enough room to draw the ellipsis
                    while (width < lineWidth + ellipseWidth) {
                        lineEnd--;

                        // subSequence's end is exclusive, so lineEnd + 1 keeps the character at
                        // lineEnd.
                        lineWidth = textPaint.measureText(text.subSequence(lineStart, lineEnd + 1).toString());
                    }

                }
            }

        }
        // Setting the size on the caller's paint is how the result is returned; layouts built
        // afterwards with that paint use it.
        textPaint.setTextSize(textSize);
    }

    /**
     * Measures on a copy, so trial sizes never touch the caller's paint. Returns the wrapped
     * layout's height in pixels, with font padding included.
     */
    private int getTextHeight(CharSequence source, TextPaint paint, int width, float textSize) {
        // Update the text paint object
        TextPaint paintCopy = new TextPaint(paint);
        paintCopy.setTextSize(textSize);
        StaticLayout layout = new StaticLayout(source, paintCopy, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
        return layout.getHeight();
    }

}
