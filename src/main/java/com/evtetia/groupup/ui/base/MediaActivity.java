/*
 * Base activity that lets a subclass's upload button pick an image from five sources: the camera,
 * the gallery, an in-app GIF recorder, a Giphy search or a Flickr search. The chosen image is
 * previewed in the subclass's ImageView. onPostCreate hands the subclass the click listener that
 * opens the chooser and fetches the preview view, so both abstract methods must work by then.
 * Camera, gallery and GIF recorder picks return through onActivityResult under request codes 100,
 * 10 and 1500, while the search dialogs set fields from their own selection callbacks. Storage and
 * camera permission requests come back in onRequestPermissionsResult, which journals changes and
 * resumes the camera or reopens the chooser.
 */
package com.evtetia.groupup.ui.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.googlecode.flickrjandroid.photos.Photo;
import com.evtetia.groupup.R;
import com.evtetia.groupup.tasks.JournalTask;
import com.evtetia.groupup.ui.activities.GifCaptureActivity;
import com.evtetia.groupup.ui.adapters.ArrayAdapterWithIcon;
import com.evtetia.groupup.ui.adapters.FlickrPhotoAdapter;
import com.evtetia.groupup.ui.adapters.GiphyGifAdapter;
import com.evtetia.groupup.utils.FlickrUtil;
import com.evtetia.groupup.utils.GiphyApi;
import com.evtetia.groupup.utils.ImageServices;
import com.evtetia.groupup.utils.PermissionUtils;

import java.io.File;

import timber.log.Timber;

public abstract class MediaActivity extends RxActivity implements ActivityCompat.OnRequestPermissionsResultCallback {


    /**
     * Matched in onActivityResult. The gallery uses 10 and the GIF recorder 1500, and the codes
     * must stay distinct because each if branch there is keyed on one of them.
     */
    private static final int CAMERA_INTENT_CODE = 100;
    /**
     * Stays null until onPostCreate assigns it from setPreviewImageView. Every preview load in
     * this class targets it.
     */
    ImageView previewImageView;
    /**
     * Holds the gallery content URI or the file URI that openCamera plans for the capture. Flickr,
     * Giphy and GIF recorder picks do not clear it.
     */
    public Uri selectedImageUri;
    /**
     * Local file path for gallery, camera and GIF recorder picks, and null after a Flickr or Giphy
     * pick. It can also be null after a gallery pick if getPath resolves nothing.
     */
    public String selectedPath;
    /**
     * Replaced on each showFlickrDialog call, so the selection callback dismisses the most
     * recently built dialog.
     */
    public AlertDialog flickrDialog;
    public Photo selectedFlickrPhoto;
    /**
     * Replaced on each showGiphyDialog call. The search monitor and the GIF listener both reach
     * the dialog's views through this field.
     */
    public AlertDialog giphyDialog;
    public String selectedGiphyUrl;

    /**
     * The callback when a Gif is selected
     */
    GiphyGifAdapter.GifSelectedListener onGifSelectedListener = new GiphyGifAdapter.GifSelectedListener() {
        @Override
        public void onGifSelected(String gifUrl) {
            // Only reached from the Giphy grid, which is built after giphyDialog has been created.
            // Nulling the other sources' fields leaves selectedGiphyUrl as the only marker of the
            // choice.
            giphyDialog.dismiss();
            selectedPath = null;
            selectedFlickrPhoto = null;
            selectedGiphyUrl = gifUrl;
            // The light gray placeholder fills the preview while the remote GIF downloads.
            Glide.with(MediaActivity.this)
                    .load(selectedGiphyUrl)
                    .placeholder(new ColorDrawable(getResources().getColor(R.color.light_gray)))
                    .into(previewImageView);
        }
    };

    /**
     * Implemented by children to set up what happens when the upload photo button is clicked.
     */
    public abstract void setUploadPhotoClickListener(View.OnClickListener listener);

    /**
     * Implemented by children to provide the ImageView that previews the selected/created media.
     */
    public abstract ImageView setPreviewImageView();

    /**
     * Handed to the subclass in onPostCreate. Each click builds a fresh chooser dialog.
     */
    final View.OnClickListener uploadPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showChooserDialog();
        }
    };
    /**
     * An earlier selection stays until a new pick arrives, which clears the other sources' fields,
     * so after a new pick only the field for the chosen source is set. Callers can tell the source
     * by which field is non-null.
     */
    private void showChooserDialog() {
        // The items and icons arrays, and the index checks in the click handler, must stay in the
        // same order: 0 is the camera, 1 the gallery, 2 the GIF recorder, 3 Giphy and 4 Flickr.
        // Reordering one of them means reordering all three.
        final String[] items = new String[] {"Take a picture", "Choose from Photo Library", "Create GIF!", "Find a GIF", "Find a Photo"};
        final Integer[] icons = new Integer[] {R.drawable.ic_action_device_access_camera, R.drawable.ic_action_content_picture, R.drawable.ic_av_videocam, R.drawable.ic_giphy, R.drawable.ic_flickr};
        ListAdapter adapter = new ArrayAdapterWithIcon(this, items, icons);

        new AlertDialog.Builder( new ContextThemeWrapper(this, R.style.Theme_GroupUp_AlertDialog))
                .setTitle("Add Photo")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {

                        // For example, tapping "Create GIF!" gives item 2, which starts
                        // GifCaptureActivity with code 1500. Its result is later read from the
                        // "gif_path" extra.
                        if(item==0) {
                            openCamera();
                        } else if(item==1) {
                            // The 10 here must match the gallery check in onActivityResult, or the
                            // picked image is silently ignored.
                            openGallery(10);
                        } else if(item==2) {
                            startActivityForResult(new Intent(MediaActivity.this, GifCaptureActivity.class), 1500);
                        } else if(item==3) {
                            openGiphy();
                        } else if(item==4) {
                            openFlickr();
                        }

                    }
                })
                .show();
    }

    /**
     * Runs once onCreate has finished, so a subclass can return views it looked up there.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setUploadPhotoClickListener(uploadPhotoClickListener); //Child activities implement this method
        previewImageView = setPreviewImageView(); //Child activities must set this up
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A gallery result without an Intent is ignored, so the earlier selection stays.
        if (requestCode == 10 && resultCode == RESULT_OK && data != null) {
            selectedFlickrPhoto = null;
            selectedGiphyUrl = null;
            // Get the file's content URI from the incoming Intent
             selectedImageUri = data.getData();
            // getPath may return null, as the log below records, and Glide is then asked to load a
            // null model.
            selectedPath = getPath(selectedImageUri);
            Glide.with(this)
                    .load(selectedPath)
                    .thumbnail(0.5f)
                    .into(new GlideDrawableImageViewTarget(previewImageView) {
                        @Override
                        public void onResourceReady(GlideDrawable drawable, GlideAnimation anim) {
                            super.onResourceReady(drawable, anim);
                        }
                    });
            if (selectedPath != null) {
                Timber.d("selectedPath1 : %s", selectedPath);
            } else {
                Timber.d("selectedPath : %s", "is null");
            }
        }
        // The capture intent was given EXTRA_OUTPUT, so the image is read from the URI stored by
        // openCamera rather than from data.
        if (requestCode == CAMERA_INTENT_CODE && resultCode == RESULT_OK) {
            // The result Intent is not read here. For a file URI, getPath gives the absolute file
            // path, so selectedPath becomes the planned capture file.
            selectedPath = selectedImageUri.getPath();
            selectedFlickrPhoto = null;
            selectedGiphyUrl = null;
            Glide.with(this)
                    .load(selectedPath)
                    .thumbnail(0.5f)
                    .into(new GlideDrawableImageViewTarget(previewImageView) {
                        @Override
                        public void onResourceReady(GlideDrawable drawable, GlideAnimation anim) {
                            super.onResourceReady(drawable, anim);
                        }
                    });
            //Make the photo known to the media store
            MediaScannerConnection.scanFile(this, new String[]{selectedPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Timber.i("MediaScan: %s", String.format("Scanned path %s -> URI = %s", path, uri));
                }
            });
            if (selectedPath != null) {
                Timber.d("selectedPath1: %s", selectedPath);
            } else {
                Timber.d("selectedPath: %s", "is null");
            }
        }
        if(requestCode == 1500 && resultCode == Activity.RESULT_OK) {
            selectedFlickrPhoto = null;
            selectedGiphyUrl = null;
            // The recorder returns the GIF's file path in the "gif_path" extra of the result
            // Intent.
            selectedPath = data.getStringExtra("gif_path");

            Glide.with(this)
                    .load(selectedPath)
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new GlideDrawableImageViewTarget(previewImageView) {
                        @Override
                        public void onResourceReady(GlideDrawable drawable, GlideAnimation anim) {
                            super.onResourceReady(drawable, anim);
                        }
                    });
            MediaScannerConnection.scanFile(this, new String[]{selectedPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Timber.i("MediaScan: %s", String.format("Scanned path %s -> URI = %s", path, uri));
                }
            });
            if (selectedPath != null) {
                Timber.d("selectedPath1: %s", selectedPath);
            } else {
                Timber.d("selectedPath: %s", "is null");
            }
        }
    }

    /**
     * Turns a content URI into a filesystem path. It first queries the URI itself and returns
     * uri.getPath() if the query gives no cursor or an empty cursor. It returns the DATA column if
     * the row has one. Otherwise it treats column 0 as a document id and looks the image up by _ID
     * in external media.
     */
    private String getPath(Uri uri) {
        String result = null;
        Cursor cursor = getContentResolver().query(uri,null,null,null,null);
        if(cursor == null){
            // No provider row for this URI, use its path directly
            result = uri.getPath();
        } else {
            // An empty cursor falls through to the else branch, which returns the URI's own path.
            if ( cursor.moveToFirst( ) ) {
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                if(idx != -1) {
                    result = cursor.getString(idx);
                    cursor.close();
                }
                else {
                    // Look the image up in the media store by the id taken from the document id
                    String document_id = cursor.getString(0);
                    // Keeps the text after the last colon: "image:42" becomes "42". A value with
                    // no colon gives lastIndexOf -1, so substring(0) keeps the whole string.
                    document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
                    cursor.close();
                    cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[]{document_id}, null);
                    // If no media row has that _ID, result stays null and the method returns null.
                    if(cursor.moveToFirst()){
                        result = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    }
                    cursor.close();

                }
            } else {
                result = uri.getPath();
            }
        }
        return result;
    }

    protected void openFlickr() {
        showFlickrDialog();
    }

    protected void openGiphy() {
        showGiphyDialog();
    }

    /**
     * Without storage permission this only requests it and opens nothing. The later grant, handled
     * as case 105 in onRequestPermissionsResult, reopens the chooser rather than the gallery.
     */
    protected void openGallery(int req_code) {
        if(!PermissionUtils.Storage.checkPermissionGranted(this)) {
            PermissionUtils.Storage.requestPermission(this);
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent,
                    "Select file to upload "), req_code);
        }
    }

    /**
     * Storage is checked before the camera, so one call asks for at most one permission. A camera
     * grant handled as case 104 calls this method again, and it goes ahead only if storage is
     * still granted.
     */
    protected void openCamera() {
        if(!PermissionUtils.Storage.checkPermissionGranted(this)) {
            PermissionUtils.Storage.requestPermission(this);
        } else if(!PermissionUtils.Camera.checkPermissionGranted(this)) {
            PermissionUtils.Camera.requestPermission(this);
        } else {
            // The URI is stored before the camera starts because the capture result gives no path
            // back. The CAMERA_INTENT_CODE branch in onActivityResult takes selectedPath from it,
            // then loads and scans it; a cancelled camera keeps the earlier selectedPath.
            File picFile = ImageServices.getOutputImageFile(this);
            selectedImageUri = Uri.fromFile(picFile);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImageUri);
            startActivityForResult(cameraIntent, CAMERA_INTENT_CODE);
        }
    }

    /**
     * Builds a new dialog on each call. A search runs when the keyboard's search action fires, and
     * FlickrUtil fills the dialog layout with results. A tap on a result dismisses the dialog and
     * sets selectedFlickrPhoto.
     */
    protected void showFlickrDialog() {
        final View layout = getLayoutInflater().inflate(R.layout.flickr_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_GroupUp_AlertDialog)
                .setIcon(R.drawable.ic_flickr)
                .setTitle("Search Flickr")
                .setView(layout)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        flickrDialog = builder.create();
        // The size is set after create(), on the dialog's window, so the dialog spans the screen
        // width.
        flickrDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        final EditText searchBox = (EditText) layout.findViewById(R.id.flickr_searchbox);
        // Asks for the soft keyboard to show when the dialog opens, ready for the search box.
        flickrDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        //When Ime "search" is pressed
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Any other editor action returns false, so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                    // The query text is passed as a one-element array, along with the dialog
                    // layout that FlickrUtil fills with results.
                    FlickrUtil.getInstance().searchFlickr(MediaActivity.this, new String[]{searchBox.getText().toString()}, layout, new FlickrPhotoAdapter.FlickerSelectedListener() {
                        @Override
                        public void onFlickerImageSelected(Photo photo) {
                            flickrDialog.dismiss();
                            selectedPath = null;
                            selectedGiphyUrl = null;
                            selectedFlickrPhoto = photo;
                            Glide.with(MediaActivity.this)
                                    .load(selectedFlickrPhoto.getMediumUrl())
                                    .into(previewImageView);
                        }
                    });
                    handled = true;
                }
                return handled;
            }
        });

       flickrDialog.show();


    }

    /**
     * Builds a new dialog on each call and searches Giphy when the keyboard's search action fires.
     * Results land in the dialog's grid, and taps there go to onGifSelectedListener.
     */
    protected void showGiphyDialog() {
        final View layout = getLayoutInflater().inflate(R.layout.giphy_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_GroupUp_AlertDialog)
                .setTitle("Search Giphy")
                .setView(layout)
                .setIcon(R.drawable.ic_giphy)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        giphyDialog = builder.create();
        giphyDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        final EditText searchBox = (EditText) layout.findViewById(R.id.giphy_searchbox);

        giphyDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        ImageView giphyLogo = (ImageView) layout.findViewById(R.id.giphy_logo);
        // Loads the Giphy logo from a raw resource with Glide, scaled to fit the logo view.
        Glide.with(this).load(R.raw.api_larger_grey_trans_bg_once).fitCenter().into(giphyLogo);

        //When Ime "search" is pressed
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                    // The progress view stays visible until the monitor below hides it when the
                    // search completes.
                    MediaActivity.this.giphyDialog.findViewById(R.id.giphy_progress).setVisibility(View.VISIBLE);
                    // A new monitor is registered on the shared GiphyApi instance for each search.
                    // It looks views up through giphyDialog, so it updates the most recently built
                    // dialog.
                    GiphyApi.Monitor monitor = new GiphyApi.Monitor() {
                        @Override
                        public void onSearchComplete(GiphyApi.SearchResult result) {
                            MediaActivity.this.giphyDialog.findViewById(R.id.giphy_progress).setVisibility(View.GONE);
                            GiphyApi.GifResult[] results = result.data;
                            // Null or empty results show the no-result text. The adapter is still
                            // built below with the same, possibly null, array.
                            if(results == null || results.length == 0) {
                                View noResult = MediaActivity.this.giphyDialog.findViewById(R.id.no_result_textview);
                                noResult.setVisibility(View.VISIBLE);
                            } else {
                                View noResult = MediaActivity.this.giphyDialog.findViewById(R.id.no_result_textview);
                                noResult.setVisibility(View.GONE);
                            }
                            // The adapter takes the listener field's value at this moment, so a
                            // listener set later through setOnGifSelectedListener applies only to
                            // later searches.
                            GiphyGifAdapter adapter = new GiphyGifAdapter(MediaActivity.this, results, onGifSelectedListener);
                            GridView giphyGrid = (GridView) MediaActivity.this.giphyDialog.findViewById(R.id.giphy_gridview);
                            // The grid starts hidden and is made visible on the first completed
                            // search.
                            if(!giphyGrid.isShown()) {
                                giphyGrid.setVisibility(View.VISIBLE);
                            }
                            giphyGrid.setAdapter(adapter);
                        }
                    };
                    GiphyApi.get().addMonitor(monitor);
                    GiphyApi.get().search(v.getText().toString());

                    handled = true;
                }
                return handled;
            }
        });

        giphyDialog.show();
    }






    /**
     * Case 104 handles the camera and case 105 handles storage. In each case a journal entry is
     * written only when the flag returned by checkPermChanged differs from the new state, which is
     * true on grant and false on denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 104:
                // An empty grantResults array, as when a request is cancelled, takes the denial
                // branch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    boolean permWas = PermissionUtils.checkPermChanged(this, "perm_camera", true);
                    if (!permWas) JournalTask.writeJournal(getApplicationContext(), "Camera permission allowed", "User allowed Camera permission");
                    openCamera();
                }
                else {
                    boolean permWas = PermissionUtils.checkPermChanged(this, "perm_camera", false);
                    if (permWas) JournalTask.writeJournal(getApplicationContext(), "Camera permission denied", "User denied Camera permission");

                }
                break;
            case 105:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    boolean permWas = PermissionUtils.checkPermChanged(this, "perm_storage", true);
                    if (!permWas) JournalTask.writeJournal(getApplicationContext(), "Storage permission allowed", "User allowed Storage permission");
                    // Reopens the chooser after a storage grant.
                    showChooserDialog();
                }
                else {
                    boolean permWas = PermissionUtils.checkPermChanged(this, "perm_storage", false);
                    if (permWas) JournalTask.writeJournal(getApplicationContext(), "Storage permission denied", "User denied Storage permission");
                }
                break;
            default:
                // Other request codes are passed to the superclass unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Replaces the default listener. A replacement does not dismiss the Giphy dialog or set
     * selectedGiphyUrl unless it does so itself.
     */
    public void setOnGifSelectedListener(GiphyGifAdapter.GifSelectedListener onGifSelectedListener) {
        this.onGifSelectedListener = onGifSelectedListener;
    }
}
