package com.evtetia.groupup.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.evtetia.groupup.R;
import com.evtetia.groupup.ui.base.RxActivity;
import com.evtetia.groupup.utils.PermissionUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Records a short animated GIF. Started for result 1500 by MediaActivity and MediaFragment; on
 * success it returns RESULT_OK with the path of the .gif (in the cache folder) in "gif_path".
 * The frames come from the back camera's preview; without a camera (or its permission) they come
 * from a coloured view that changes colour on every frame.
 */
public class GifCaptureActivity extends RxActivity implements TextureView.SurfaceTextureListener {

    public static final String EXTRA_GIF_PATH = "gif_path";

    private static final int FRAME_COUNT = 10;
    private static final int FRAME_INTERVAL_MS = 150;
    /** Width of the GIF; the height follows the shown view's aspect ratio. */
    private static final int GIF_WIDTH = 240;

    TextureView previewView;
    View fallbackView;
    Button recordButton;

    private Camera camera;
    private boolean recording;
    private final Handler handler = new Handler();
    private final ArrayList<Bitmap> frames = new ArrayList<>();
    private int frameWidth;
    private int frameHeight;

    private final Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            captureFrame();
            if (frames.size() < FRAME_COUNT) {
                handler.postDelayed(this, FRAME_INTERVAL_MS);
            } else {
                encodeFrames();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_capture);
        previewView = (TextureView) findViewById(R.id.gif_capture_preview);
        fallbackView = findViewById(R.id.gif_capture_fallback);
        recordButton = (Button) findViewById(R.id.gif_capture_record_button);

        previewView.setSurfaceTextureListener(this);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecording();
            }
        });

        // A grant resumes this activity again, and onResume then opens the camera.
        if (!PermissionUtils.Camera.checkPermissionGranted(this)) {
            PermissionUtils.Camera.requestPermission(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A recording cut short by leaving the screen is dropped.
        handler.removeCallbacks(captureRunnable);
        if (recording) {
            recording = false;
            clearFrames();
            recordButton.setEnabled(true);
            recordButton.setText(R.string.gif_capture_record);
        }
        releaseCamera();
    }

    /**
     * Opens the first camera and shows its preview, or shows the coloured view when there is no
     * camera, no permission or the camera cannot be opened.
     */
    private void openCamera() {
        if (camera == null && Camera.getNumberOfCameras() > 0
                && PermissionUtils.Camera.checkPermissionGranted(this)) {
            try {
                camera = Camera.open(0);
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(0, info);
                int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
                int orientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                        ? (360 - (info.orientation + degrees) % 360) % 360
                        : (info.orientation - degrees + 360) % 360;
                camera.setDisplayOrientation(orientation);
                if (previewView.isAvailable()) {
                    startPreview(previewView.getSurfaceTexture());
                }
            } catch (RuntimeException e) {
                Timber.e(e, "Camera could not be opened");
                releaseCamera();
            }
        }
        previewView.setVisibility(camera != null ? View.VISIBLE : View.GONE);
        fallbackView.setVisibility(camera != null ? View.GONE : View.VISIBLE);
    }

    private void startPreview(SurfaceTexture surface) {
        try {
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Timber.e(e, "Camera preview could not be started");
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startRecording() {
        recordButton.setEnabled(false);
        recordButton.setText(R.string.gif_capture_recording);
        recording = true;
        clearFrames();
        View source = camera != null ? previewView : fallbackView;
        frameWidth = GIF_WIDTH;
        frameHeight = source.getWidth() > 0
                ? Math.max(1, GIF_WIDTH * source.getHeight() / source.getWidth())
                : GIF_WIDTH;
        handler.post(captureRunnable);
    }

    private void captureFrame() {
        Bitmap frame = null;
        if (camera != null) {
            frame = previewView.getBitmap(frameWidth, frameHeight);
        } else {
            // Each frame gets the next hue, so the GIF cycles through the colour wheel.
            float hue = 360f * frames.size() / FRAME_COUNT;
            fallbackView.setBackgroundColor(Color.HSVToColor(new float[]{hue, 0.8f, 0.9f}));
            frame = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            if (fallbackView.getWidth() > 0) {
                canvas.scale((float) frameWidth / fallbackView.getWidth(),
                        (float) frameHeight / fallbackView.getHeight());
                fallbackView.draw(canvas);
            } else {
                fallbackView.getBackground().setBounds(0, 0, frameWidth, frameHeight);
                fallbackView.getBackground().draw(canvas);
            }
        }
        if (frame != null) {
            frames.add(frame);
        } else {
            // No preview picture yet: the frame is taken again at the next tick.
            Timber.w("No preview frame available");
        }
    }

    /**
     * Writes the frames as a GIF on an io thread and returns its path to the caller.
     */
    private void encodeFrames() {
        recording = false;
        final ArrayList<Bitmap> toEncode = new ArrayList<>(frames);
        frames.clear();
        Subscription subscription = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                File file = new File(getCacheDir(), "gif_" + System.currentTimeMillis() + ".gif");
                OutputStream out = null;
                try {
                    out = new BufferedOutputStream(new FileOutputStream(file));
                    GifEncoder encoder = new GifEncoder(out, frameWidth, frameHeight, FRAME_INTERVAL_MS / 10);
                    int[] pixels = new int[frameWidth * frameHeight];
                    for (Bitmap bitmap : toEncode) {
                        bitmap.getPixels(pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
                        encoder.addFrame(pixels);
                        bitmap.recycle();
                    }
                    encoder.finish();
                    out.close();
                    subscriber.onNext(file.getAbsolutePath());
                    subscriber.onCompleted();
                } catch (IOException e) {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    subscriber.onError(e);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, e.getMessage());
                        Toast.makeText(getApplicationContext(), R.string.request_error, Toast.LENGTH_SHORT).show();
                        recordButton.setEnabled(true);
                        recordButton.setText(R.string.gif_capture_record);
                    }

                    @Override
                    public void onNext(String path) {
                        Timber.d("GIF written to %s", path);
                        Intent result = new Intent();
                        result.putExtra(EXTRA_GIF_PATH, path);
                        setResult(Activity.RESULT_OK, result);
                        finish();
                    }
                });
        addSubscription(subscription);
    }

    private void clearFrames() {
        for (Bitmap bitmap : frames) {
            bitmap.recycle();
        }
        frames.clear();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (camera != null) {
            startPreview(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (camera != null) {
            camera.stopPreview();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
