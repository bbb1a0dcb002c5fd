package com.evtetia.groupup.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.TextPaint;

import com.evtetia.groupup.R;

/**
 * Helper class to create the letter tiles when no profile picture set.
 */
public class LetterTileProvider {
    /**
     * Indices 0 through 6 are read from wheel_colors, so that array needs at least seven entries.
     */
    private static final int NUM_OF_TILE_COLORS = 7;

    /**
     * The paint, bounds, canvas and char buffer are reused on every call. One instance therefore
     * serves only one caller at a time.
     */
    private final TextPaint mPaint = new TextPaint();
    private final Rect mBounds = new Rect();
    private final Canvas mCanvas = new Canvas();
    /**
     * Holds up to two uppercase initials. Slot 1 may keep a letter from an earlier call, but it is
     * drawn only when tileLetterCount is 2.
     */
    private final char[] mFirstChar = new char[2];
    private final TypedArray mColors;
    private final int mTileLetterFontSize;
    private final Bitmap mDefaultBitmap;

    public LetterTileProvider(Context context) {
        final Resources res = context.getResources();

        mPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);

        mColors = res.obtainTypedArray(R.array.wheel_colors);
        mTileLetterFontSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size);
        mDefaultBitmap = BitmapFactory.decodeResource(res, R.drawable.avatar_placeholder);
    }

    /**
     * Returns a generated bitmap tile image for either profile or group or any
     * other kind that has a first and last name
     * <p/>
     * The seed defines the color of the bitmap
     * <p/>
     * Returns a default bitmap if it's not possible to create a tile using the firstName or
     * lastName
     *
     * @param firstName The first name for either user or group to be displayed on the tile
     * @param lastName  The last name for either user or group to be displayed on the tile
     * @param seed      Used to pick a specific color for the tile
     * @return Bitmap image for the tile containing the name, either an english capital letter or a
     * digit
     */
    public Bitmap getLetterTile(String firstName, String lastName, @NonNull String
            seed) {
        final int width = 250;
        final int height = 250;
        // Tiles are always 250 by 250 pixels and RGB_565, which has no alpha channel, so the
        // background colour fills every pixel.
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        final Canvas c = mCanvas;
        c.setBitmap(bitmap);

        // The background is painted first so the letter or placeholder is drawn on top of it.
        c.drawColor(pickColor(seed));

        if (firstName != null && !firstName.isEmpty()) { // first name exists
            char firstLetter = firstName.charAt(0);
            int tileLetterCount = 1;
            // The second initial is uppercased without the English-letter-or-digit check applied
            // to the first.
            if (lastName != null && !lastName.isEmpty()) { // last name exist
                char secondLetter = lastName.charAt(0);
                mFirstChar[1] = Character.toUpperCase(secondLetter);
                tileLetterCount = 2;
            }
            // If the first letter fails this check, the placeholder is used even when a valid last
            // name exists.
            if (isEnglishLetterOrDigit(firstLetter)) {
                mFirstChar[0] = Character.toUpperCase(firstLetter);

                mPaint.setTextSize(mTileLetterFontSize);
                // Only the first glyph is measured. The baseline sits at the centre plus half its
                // height, so a glyph 60 px tall gives a baseline at y = 155.
                mPaint.getTextBounds(mFirstChar, 0, 1, mBounds);

                c.drawText(mFirstChar, 0, tileLetterCount, width / 2, height / 2 +
                        (mBounds.bottom - mBounds.top) / 2, mPaint);
            } else {
                // The placeholder is drawn at its natural size from the top-left corner over the
                // background colour.
                c.drawBitmap(mDefaultBitmap, 0, 0, null);
            }
        } else { // no first name
            c.drawBitmap(mDefaultBitmap, 0, 0, null);
        }
        return bitmap;
    }

    public Bitmap getLetterTile(String firstName, @NonNull String
            seed) {
        final int width = 250;
        final int height = 250;
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        final Canvas c = mCanvas;
        c.setBitmap(bitmap);

        c.drawColor(pickColor(seed));

        // This single-name version always draws one letter, so slot 1 of the buffer is never
        // shown.
        if (firstName != null && !firstName.isEmpty()) { // first name exists
            char firstLetter = firstName.charAt(0);
            int tileLetterCount = 1;
            if (isEnglishLetterOrDigit(firstLetter)) {
                mFirstChar[0] = Character.toUpperCase(firstLetter);

                mPaint.setTextSize(mTileLetterFontSize);
                mPaint.getTextBounds(mFirstChar, 0, 1, mBounds);

                c.drawText(mFirstChar, 0, tileLetterCount, width / 2, height / 2 +
                        (mBounds.bottom - mBounds.top) / 2, mPaint);
            } else {
                c.drawBitmap(mDefaultBitmap, 0, 0, null);
            }
        } else { // no first name
            c.drawBitmap(mDefaultBitmap, 0, 0, null);
        }
        return bitmap;
    }

    private static boolean isEnglishLetterOrDigit(char c) {
        return 'A' <= c && c <= 'Z' || 'a' <= c && c <= 'z' || '0' <= c && c <= '9';
    }

    /**
     * Picks up a color using the hashCode value from the seed, falling back to the first color
     * when no seed is given
     *
     * @param seed Seed to use for picking a specific color index
     * @return The color used for the specific tile
     */
    private int pickColor(String seed) {
        // A null seed uses the first colour in wheel_colors, or 0x9543DA if that entry is not a
        // colour.
        if (seed == null) {
            // Falling back to a default useful color
            return mColors.getColor(0, 0x9543DA);
        }
        // The same seed always maps to the same colour, for example a hashCode of 17 gives index
        // 17 % 7 = 3.
        final int color = Math.abs(seed.hashCode()) % NUM_OF_TILE_COLORS;
        return mColors.getColor(color, Color.BLACK);
    }
}
