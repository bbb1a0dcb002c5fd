/*
 * Prepares pictures for upload: it creates camera output files, resolves a file or content Uri to
 * a path, and wraps a path as a Retrofit TypedFile. getTypedFileAndSize is the main pipeline. It
 * measures the bounds only, passes GIFs through untouched, and otherwise reads the EXIF rotation
 * and picks a power-of-two sample size. It then decodes, rotates and scales with one matrix, and
 * writes a JPEG to the cache folder. scaleCenterCrop stands apart and fills an exact bitmap size
 * by scaling and cutting.
 */
package com.evtetia.groupup.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit.mime.TypedFile;

import timber.log.Timber;

/**
 * Image files for capture and upload.
 */
public class ImageServices {

    private static final int JPEG_QUALITY = 85;

    /**
     * A new, not yet existing .jpg file for the camera to write into (EXTRA_OUTPUT), in the app's
     * pictures folder on external storage.
     */
    public static File getOutputImageFile(Context context) {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when shared storage is unavailable, so the app's
        // internal files folder is used instead.
        if (directory == null) {
            directory = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        // A failed mkdirs is only logged, and the path is returned either way.
        if (!directory.exists() && !directory.mkdirs()) {
            Timber.e("Could not create %s", directory.getAbsolutePath());
        }
        // The milliseconds part keeps names distinct for calls within the same second. Locale.US
        // keeps the digits ASCII whatever the device language is.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(directory, "IMG_" + timeStamp + ".jpg");
    }

    /**
     * The file at path as an upload body, unchanged.
     */
    public static TypedFile getTypedFile(Context context, String path, String mimeType) {
        // A null path or a missing file gives null rather than a TypedFile pointing at nothing.
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        return new TypedFile(mimeType, file);
    }

    /**
     * The image at path scaled to fit maxWidth x maxHeight, as an upload body; null when it cannot
     * be read or written.
     */
    public static TypedFile getTypedFile(Context context, String path, String mimeType, int maxWidth, int maxHeight) {
        Pair<TypedFile, List<Integer>> pair = getTypedFileAndSize(context, path, mimeType, maxWidth, maxHeight);
        return pair != null ? pair.getLeft() : null;
    }

    /**
     * The image at path scaled down (never up) to fit maxWidth x maxHeight and turned upright,
     * written as a JPEG into the cache folder, together with its [width, height]. A GIF is sent
     * as it is (scaling would drop its animation), with its own size. Returns null when the image
     * cannot be read or written.
     */
    public static Pair<TypedFile, List<Integer>> getTypedFileAndSize(Context context, String path, String mimeType,
                                                                     int maxWidth, int maxHeight) {
        if (path == null) {
            return null;
        }
        File source = new File(path);
        if (!source.exists()) {
            return null;
        }

        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels, so even very
        // large photos are measured cheaply.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // Files that are not decodable images leave the bounds at zero or below, and are rejected
        // here before any full decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        // The GIF decision rests on the mimeType the caller passes, not on the file's contents.
        if ("image/gif".equals(mimeType)) {
            return new Pair<>(new TypedFile(mimeType, source), sizeList(bounds.outWidth, bounds.outHeight));
        }

        int rotation = getRotation(path);
        // An EXIF rotation of 90 or 270 means the stored pixels lie sideways. Width and height are
        // swapped so the limits apply to the upright picture.
        boolean turned = rotation == 90 || rotation == 270;
        int uprightWidth = turned ? bounds.outHeight : bounds.outWidth;
        int uprightHeight = turned ? bounds.outWidth : bounds.outHeight;

        // Decode at the largest power-of-two reduction that still covers the target size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The loop keeps doubling the sample size while both halved sides stay at or above the
        // limits. For example, upright 4000x3000 with a 1024x768 limit stops at 2, because 4000/4
        // = 1000 < 1024. The decode then yields 2000x1500.
        while (uprightWidth / (options.inSampleSize * 2) >= maxWidth
                && uprightHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            return null;
        }

        // The decoded sides are still in stored orientation, so they are swapped again to compute
        // the scale on upright sizes.
        int decodedWidth = turned ? decoded.getHeight() : decoded.getWidth();
        int decodedHeight = turned ? decoded.getWidth() : decoded.getHeight();
        // Continuing the example, min(1024/2000, 768/1500) = 0.512 gives 1024x768. The outer min
        // with 1 keeps small pictures from being enlarged.
        float scale = Math.min(1f, Math.min((float) maxWidth / decodedWidth, (float) maxHeight / decodedHeight));

        Matrix matrix = new Matrix();
        // The rotation is applied before the uniform scale. createBitmap with filter true smooths
        // the resampling.
        matrix.postRotate(rotation);
        matrix.postScale(scale, scale);
        Bitmap scaled = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        // createBitmap may hand back the same bitmap when the matrix changes nothing (no rotation,
        // scale 1). Recycling it then would destroy scaled as well.
        if (scaled != decoded) {
            decoded.recycle();
        }

        // The name comes from currentTimeMillis, and nothing here deletes these cache files
        // afterwards.
        File output = new File(context.getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(output);
            // The output is always written as JPEG at quality 85, and the TypedFile carries the
            // caller's mimeType.
            scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            Timber.e(e, e.getMessage());
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }

        // The size is read before recycle, because a recycled bitmap must not be used.
        List<Integer> size = sizeList(scaled.getWidth(), scaled.getHeight());
        scaled.recycle();
        return new Pair<>(new TypedFile(mimeType, output), size);
    }

    /**
     * The file path behind a content:// or file:// Uri, or null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // File Uris carry the path directly. Any other Uri is resolved through the content
        // resolver's DATA column.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        // query can return null, and getColumnIndexOrThrow throws IllegalArgumentException when
        // the provider has no DATA column.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The source scaled to fill newWidth x newHeight and cut to it around its centre.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // The larger ratio makes the picture cover the target, and the overflow is clipped by the
        // canvas. A 400x200 source into 100x100 gives scale max(0.25, 0.5) = 0.5, so the picture
        // is 200x100 with left = -50 and top = 0. Note that the parameters come height first.
        float scale = Math.max((float) newWidth / sourceWidth, (float) newHeight / sourceHeight);
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // getConfig can return null for some bitmap formats, in which case ARGB_8888 is used.
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, config);
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);
        return dest;
    }

    private static List<Integer> sizeList(int width, int height) {
        List<Integer> size = new ArrayList<>(2);
        size.add(width);
        size.add(height);
        return size;
    }

    /**
     * Degrees the picture must be turned to stand upright, from its EXIF orientation.
     */
    private static int getRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // Only the three plain rotations are mapped. Mirrored orientations, a missing tag and
            // unreadable EXIF all count as upright.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
