/*
 * Lets the user attach one picture or GIF to a post from five sources and previews the pick in a
 * ProgressImageView that the subclass supplies. showChooserDialog sends the user to a camera or
 * gallery intent, to GifCaptureActivity, or to a Giphy or Flickr search dialog. Intent results
 * come back through onActivityResult, and the search dialogs report through adapter callbacks.
 * Each pick writes one of selectedPath, selectedGiphyUrl or selectedFlickrPhoto, clears the others
 * and loads a preview with Glide. Permission requests from the camera and gallery paths return
 * through onRequestPermissionsResult, which writes journal entries and retries the camera after a
 * grant.
 */
package com.evtetia.groupup.ui.base;

import android.app.Activity;
import android.content.Context;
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
import android.support.v13.app.FragmentCompat;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.googlecode.flickrjandroid.photos.Photo;
import com.evtetia.groupup.R;
import com.evtetia.groupup.tasks.JournalTask;
import com.evtetia.groupup.ui.activities.GifCaptureActivity;
import com.evtetia.groupup.ui.adapters.ArrayAdapterWithIcon;
import com.evtetia.groupup.ui.adapters.FlickrPhotoAdapter;
import com.evtetia.groupup.ui.adapters.GiphyGifAdapter;
import com.evtetia.groupup.ui.widgets.ProgressImageView;
import com.evtetia.groupup.utils.FlickrUtil;
import com.evtetia.groupup.utils.GiphyApi;
import com.evtetia.groupup.utils.ImageServices;
import com.evtetia.groupup.utils.PermissionUtils;

import java.io.File;

import timber.log.Timber;

/**
 * A fragment designed to handle Multimedia part of posts
 *
 */

public abstract class MediaFragment extends RxFragment implements FragmentCompat.OnRequestPermissionsResultCallback {

    //Request codes
    public static final int GALLERY_INTENT_CODE = 10;
    /**
     * Passed to startActivityForResult by openCamera and matched in onActivityResult to find the
     * camera result.
     */
    public static final int CAMERA_INTENT_CODE = 100;

    public static final int UPLOAD_CODE = 777;

    //Paths and selections
    public Uri selectedImageUri;
    /**
     * Local file path from a camera, gallery or GIF capture pick. It is null after a Giphy or
     * Flickr pick, and also after a gallery pick whose Uri getPath cannot resolve.
     */
    public String selectedPath;
    /**
     * Set only by the Giphy grid callback and cleared by every other kind of pick.
     */
    public String selectedGiphyUrl;
    /**
     * Set only by the Flickr result callback and cleared by every other kind of pick.
     */
    public Photo selectedFlickrPhoto;

    /**
     * Kept as fields so the search and selection callbacks can find views inside the dialogs and
     * dismiss them.
     */
    public AlertDialog giphyDialog, flickrDialog;

    /**
     * Assigned in onViewCreated from setPreviewImageView; every result branch and dialog callback
     * shows progress on it and loads into its image.
     */
    ProgressImageView previewImageView;
    public long statusToUploadTo;

    public boolean setAsCover = true;
    public boolean replaceCover = false;

    /**
     * Lets a subclass open the source chooser from any view with a single click listener.
     */
    public final View.OnClickListener uploadPhotoClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showChooserDialog();
        }
    };

    /**
     * An earlier selection stays until a new pick arrives. Each pick clears the other sources'
     * fields, so at most one source (camera, gallery, GIF capture, Giphy or Flickr) is set and no
     * stale path or URL from an earlier pick survives.
     */
    public void showChooserDialog() {
        // The order of these labels fixes the indexes that onClick checks: 0 camera, 1 gallery, 2
        // GIF capture, 3 Giphy, 4 Flickr.
        final String items[] = { "Take a picture",
                "Choose from Photo Library", "Create GIF!",
                "Find a GIF", "Find a Photo" };
        // Runs parallel to items, so the icon at index i belongs to the label at index i; both
        // arrays hold five entries.
        Integer icons[] = { R.drawable.ic_action_device_access_camera,
                R.drawable.ic_action_content_picture, R.drawable.ic_av_videocam, R.drawable.ic_giphy,
                R.drawable.ic_flickr};

        ListAdapter adapter = new ArrayAdapterWithIcon(getActivity(),
                items, icons);

        // Wraps the activity in a ContextThemeWrapper so the dialog and its list rows use the
        // app's alert dialog theme.
        AlertDialog.Builder builder  = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.Theme_GroupUp_AlertDialog));
        builder.setTitle("Add Photo")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The adapter reports the tapped row's position as item, which selects the source;
                // any other value does nothing.
                if (item == 0) {
                    openCamera();
                } else if (item == 1) {
                    openGallery(GALLERY_INTENT_CODE);
                } else if (item == 2) {
                    // 1500 is the request code that onActivityResult tests for the GIF capture
                    // result.
                    startActivityForResult(new Intent(getActivity(), GifCaptureActivity.class), 1500);
                } else if (item == 3) {
                    openGiphy();
                } else if (item == 4) {
                    openFlickr();
                }
            }
        }).show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // Fetched after super.onViewCreated, once per created view; every later preview load goes
        // through this reference.
        previewImageView = setPreviewImageView();
    }

    /**
     * Called once from onViewCreated, so it must return a widget that already exists in the view
     * passed there.
     */
    public abstract ProgressImageView setPreviewImageView();
    /**
     * Called by the Giphy and Flickr selection callbacks before their dialog is dismissed; the
     * camera, gallery and GIF capture results do not call it.
     */
    public abstract void OnImageSelected();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request-code checks below are separate if blocks, but the three codes differ, so at
        // most one of them runs per result.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GALLERY_INTENT_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A null data intent leaves every selection field unchanged.
                if (data != null) { // This is the case where the user chose from the system's photo library
                    selectedFlickrPhoto = null;
                    selectedGiphyUrl = null;
                    selectedImageUri = data.getData();
                    // The content Uri is turned into a file path, and Glide loads that path string
                    // rather than the Uri.
                    selectedPath = getPath(selectedImageUri);

                    if(selectedPath != null)
                        Timber.d("selectedPath1 : %s", selectedPath);
                    else
                        Timber.d("selectedPath : %s", "is null");

                    // Progress stays visible until the custom target's onResourceReady hides it.
                    previewImageView.showProgress(true);
                    previewImageView.setContentType("Image");
                    // thumbnail(0.5f) first shows a copy at half the target size while the full
                    // image loads.
                    Glide.with(getActivity())
                            .load(selectedPath)
                            .thumbnail(0.5f)
                            .into(new GlideDrawableImageViewTarget(previewImageView.image) {
                                // Calls super first so the drawable is set on the image view, then
                                // hides the progress indicator.
                                @Override
                                public void onResourceReady(GlideDrawable resource, GlideAnimation anim) {
                                    super.onResourceReady(resource, anim);
                                    previewImageView.showProgress(false);
                                }
                            });

                    if(selectedPath != null)
                        Timber.d("selectedPath1 : %s", selectedPath);
                    else
                        Timber.d("selectedPath : %s", "is null");
                }
            }
        }

        // selectedImageUri was set in openCamera before the camera started, because the camera
        // writes to the file passed in EXTRA_OUTPUT and returns no path in the result.
        if (requestCode == CAMERA_INTENT_CODE) {// This is the case where the user took a snapshot using the camera
            if (resultCode == Activity.RESULT_OK) {
                // selectedImageUri is a file Uri, so getPath gives the file system path that Glide
                // and the media scanner use.
                selectedPath = selectedImageUri.getPath();
                selectedFlickrPhoto = null;
                selectedGiphyUrl = null;
                previewImageView.showProgress(true);
                previewImageView.setContentType("Image");
                Glide.with(getActivity())
                        .load(selectedPath)
                        .thumbnail(0.5f)
                        .into(new GlideDrawableImageViewTarget(previewImageView.image) {
                            @Override
                            public void onResourceReady(GlideDrawable resource, GlideAnimation anim) {
                                super.onResourceReady(resource, anim);
                                previewImageView.showProgress(false);
                            }
                        });

                // Asks the media scanner to index the new file; the callback only logs the path
                // and the content Uri the scanner assigns.
                MediaScannerConnection.scanFile(getActivity(),
                        new String[]{selectedPath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Timber.i("MediaScan: %s",
                                        String.format("Scanned path %s -> URI = %s",
                                                path, uri));
                            }
                        });

                if(selectedPath != null)
                    Timber.d("selectedPath1: %s", selectedPath);
                else
                    Timber.d("selectedPath: %s", "is null");
            }
        }

        // Result of GifCaptureActivity, which returns the created file's path in the "gif_path"
        // extra.
        if (requestCode == 1500) {
            if (resultCode == Activity.RESULT_OK) {
                selectedFlickrPhoto = null;
                selectedGiphyUrl = null;
                selectedPath = data.getStringExtra("gif_path");
                previewImageView.showProgress(true);
                previewImageView.setContentType("gif");
                Glide.with(this).load(selectedPath)
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(new GlideDrawableImageViewTarget(previewImageView.image) {
                            @Override
                            public void onResourceReady(GlideDrawable resource, GlideAnimation anim) {
                                super.onResourceReady(resource, anim);
                                previewImageView.showProgress(false);
                            }
                        });
                // Indexes the captured GIF in the media store in the same way as a camera photo.
                MediaScannerConnection.scanFile(getActivity(),
                        new String[]{selectedPath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Timber.i("MediaScan: %s",
                                        String.format("Scanned path %s -> URI = %s",
                                                path, uri));
                            }
                        });

                if(selectedPath != null)
                    Timber.d("selectedPath1: %s", selectedPath);
                else
                    Timber.d("selectedPath: %s", "is null");
            }
        }
    }

    /**
     * Resolves a picked Uri to a file path in three steps. If the query returns no cursor, or a
     * cursor with no rows, it uses uri.getPath(). If the first row has a DATA column, it uses that
     * column's value. Otherwise it takes the first column as an id and looks up DATA for that _ID
     * in the external images table. The result is null when that lookup finds no row.
     */
    private String getPath(Uri uri) {
        String result = null;

        // A null projection returns every column, so the DATA column can be tested for below.
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
        if(cursor == null) {
            result = uri.getPath();
        } else {
            if(cursor.moveToFirst()) {
                // getColumnIndex returns -1 when the provider offers no DATA column, which sends
                // control to the id lookup.
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                if (idx != -1) {
                    result = cursor.getString(idx);
                    cursor.close();
                } else {
                    String id = cursor.getString(0);

                    // Keeps the text after the last colon: "image:42" becomes "42". With no colon,
                    // lastIndexOf gives -1, so the index is 0 and the whole string is kept.
                    id = id.substring(id.lastIndexOf(":") + 1);
                    cursor.close();
                    // The id is passed as a selection argument for the ? placeholder instead of
                    // being joined into the SQL.
                    cursor = getActivity().getContentResolver().query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            , null, MediaStore.Images.Media._ID + " = ? ", new String[]{id}, null );

                    if (cursor.moveToFirst()) {
                        // Runs only when the id matched a row; otherwise result stays null.
                        result = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    }
                    cursor.close();
                }
            }
            else{
                // A cursor with no rows falls back to the Uri's own path, as for a null cursor.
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

    protected void openGallery(int req_code) {
        // Without storage permission this only sends the request and opens nothing; case 105 in
        // onRequestPermissionsResult writes journal entries but does not call openGallery.
        if(!PermissionUtils.Storage.checkPermissionGranted(getActivity())){
            PermissionUtils.Storage.requestPermission(this);
        }else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The result arrives with req_code, and onActivityResult handles it only when req_code
            // is GALLERY_INTENT_CODE.
            startActivityForResult(Intent.createChooser(intent, "Select file to upload "), req_code);
        }
    }

    protected void openCamera() {
        // Storage is checked before camera and only one permission is requested per call. A camera
        // grant (case 104) calls openCamera again, which checks both again.
        if(!PermissionUtils.Storage.checkPermissionGranted(getActivity())){
            PermissionUtils.Storage.requestPermission(this);
        }else if(!PermissionUtils.Camera.checkPermissionGranted(getActivity())){
            PermissionUtils.Camera.requestPermission(this);
        }else {
            // The URI is stored before the camera starts, since the camera result branch takes
            // selectedPath from it to show and scan the photo. A cancelled camera keeps the
            // earlier selectedPath.
            File picFile = ImageServices.getOutputImageFile(getActivity());
            selectedImageUri = Uri.fromFile(picFile);
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT tells the camera app to write the photo into this file.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImageUri);
            startActivityForResult(cameraIntent, CAMERA_INTENT_CODE);
        }
    }

    /**
     * Builds a fresh Flickr search dialog on each call and replaces the flickrDialog field, which
     * the selection callback uses to dismiss it.
     */
    protected void showFlickrDialog() {
        LayoutInflater mInflater = getActivity().getLayoutInflater();
        final View layout = mInflater.inflate(R.layout.flickr_dialog, null);

        AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity(), R.style.Theme_GroupUp_AlertDialog);
        builder.setIcon(R.drawable.ic_flickr)
                .setTitle("Search Flickr")
                .setView(layout)
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        flickrDialog = builder.create();
        // The window is set to full width after create and before show, so the dialog opens at
        // that width.
        flickrDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final EditText searchBox = (EditText) layout.findViewById(R.id.flickr_searchbox);
        // Opens the soft keyboard with the dialog, so the user can type into the search box at
        // once.
        flickrDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a query and returns true to consume it;
                // other actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard before the search starts.
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                    FlickrUtil fUtils = FlickrUtil.getInstance();
                    // Sends the search box text as a one-element tag array and passes the dialog
                    // layout together with the selection listener.
                    fUtils.searchFlickr(getActivity(), new String[] {searchBox.getText().toString()},
                            layout, new FlickrPhotoAdapter.FlickerSelectedListener() {
                                @Override
                                public void onFlickerImageSelected(Photo photo) {
                                    // The subclass hook runs first; after that the dialog closes
                                    // and the selection fields switch to the Flickr photo.
                                    OnImageSelected();
                                    flickrDialog.dismiss();
                                    selectedPath = null;
                                    selectedGiphyUrl = null;
                                    selectedFlickrPhoto = photo;
                                    previewImageView.showProgress(true);
                                    previewImageView.setContentType("IMAGE");

                                    // The preview loads the photo's medium-size URL over the
                                    // network, not a local file.
                                    Glide.with(getActivity())
                                            .load(selectedFlickrPhoto.getMediumUrl())
                                            .listener(new RequestListener<String, GlideDrawable>() {
                                                @Override
                                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                                    previewImageView.showError();
                                                    // Returning false lets Glide still hand the failure
                                                    // to the target, after showError has updated the
                                                    // widget.
                                                    return false;
                                                }

                                                @Override
                                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                    previewImageView.showProgress(false);
                                                    // Returning false lets Glide set the drawable on the
                                                    // image view itself.
                                                    return false;
                                                }
                                            })
                                            .into(previewImageView.image);
                                }
                            });
                    return true;
                }
                return false;
            }
        });
        flickrDialog.show();
    }

    /**
     * Builds a fresh Giphy search dialog on each call in the same way as the Flickr dialog, and
     * stores it in giphyDialog for the callbacks.
     */
    protected void showGiphyDialog() {
        LayoutInflater mInflater = getActivity().getLayoutInflater();
        final View layout = mInflater.inflate(R.layout.giphy_dialog, null);

        AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity(), R.style.Theme_GroupUp_AlertDialog);
        builder.setTitle("Search Giphy")
                .setView(layout)
                .setIcon(R.drawable.ic_giphy)
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        giphyDialog = builder.create();
        giphyDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final EditText searchBox = (EditText) layout.findViewById(R.id.giphy_searchbox);
        giphyDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        ImageView giphyLogo = (ImageView) layout.findViewById(R.id.giphy_logo);
        // Loads the logo from a raw resource and skips the disk cache, because the data is already
        // inside the app.
        Glide.with(this)
                .load(R.raw.api_larger_grey_trans_bg_once)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(giphyLogo);

        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                    // This spinner stays visible until onSearchComplete hides it.
                    giphyDialog.findViewById(R.id.giphy_progress).setVisibility(View.VISIBLE);

                    // The monitor shows the search results: it updates the no-results text, builds
                    // the grid adapter and shows the grid.
                    GiphyApi.Monitor monitor = new GiphyApi.Monitor() {
                        @Override
                        public void onSearchComplete(GiphyApi.SearchResult result) {
                            giphyDialog.findViewById(R.id.giphy_progress).setVisibility(View.GONE);
                            GiphyApi.GifResult[] gifResults = result.data;

                            // A null or empty data array shows the no-results text, but the
                            // adapter is still built from that array.
                            if (gifResults != null && gifResults.length != 0) {
                                View textNoResults = giphyDialog.findViewById(R.id.no_result_textview);
                                textNoResults.setVisibility(View.GONE);
                            } else {
                                View textNoResults = giphyDialog.findViewById(R.id.no_result_textview);
                                textNoResults.setVisibility(View.VISIBLE);
                            }
                            GiphyGifAdapter fAdapter = new GiphyGifAdapter(getActivity(), gifResults,
                                    new GiphyGifAdapter.GifSelectedListener() {
                                        @Override
                                        public void onGifSelected(String gifUrl) {
                                            OnImageSelected();
                                            giphyDialog.dismiss();
                                            // Clears the other sources, so the post carries only
                                            // the Giphy URL.
                                            selectedPath = null;
                                            selectedFlickrPhoto = null;
                                            selectedGiphyUrl = gifUrl;
                                            previewImageView.showProgress(true);
                                            previewImageView.setContentType("GIF");

                                            Glide.with(getActivity())
                                                    .load(selectedGiphyUrl)
                                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                    .placeholder(new ColorDrawable(getResources().getColor(R.color.light_gray)))
                                                    .listener(new RequestListener<String, GlideDrawable>() {
                                                        @Override
                                                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                                            previewImageView.showError();
                                                            return false;
                                                        }

                                                        @Override
                                                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                            previewImageView.showProgress(false);
                                                            return false;
                                                        }
                                                    })
                                                    .into(previewImageView.image);
                                        }
                                    });
                            GridView giphyGrid = (GridView) giphyDialog.findViewById(R.id.giphy_gridview);
                            // The grid starts hidden and is made visible on the first completed
                            // search; later searches only swap the adapter.
                            if (!giphyGrid.isShown())
                                giphyGrid.setVisibility(View.VISIBLE);
                            giphyGrid.setAdapter(fAdapter);
                        }
                    };
                    // The monitor is registered before search starts so it is in place when the
                    // result is reported.
                    GiphyApi.get().addMonitor(monitor);
                    // v is the search box, so this is the same text the user typed.
                    GiphyApi.get().search(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        giphyDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode){
            // 104 is handled as the camera permission result. A grant retries openCamera, and a
            // journal entry is written only when checkPermChanged returns false on a grant or true
            // on a denial.
            case 104:{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    boolean permWas = PermissionUtils.checkPermChanged(getActivity(), "perm_camera",true);
                    if(!permWas) {
                        JournalTask.writeJournal(getActivity().getApplicationContext(), "Camera permission allowed", "User allowed Camera permission");
                    }
                    openCamera();
                }else{
                    boolean permWas = PermissionUtils.checkPermChanged(getActivity(), "perm_camera", false);

                    if(permWas){
                        JournalTask.writeJournal(getActivity().getApplicationContext(), "Camera permission denied", "User denied Camera permission");
                    }
                }
                break;
            }
            // 105 is handled as the storage permission result; it writes journal entries by the
            // same rule as case 104 and opens nothing.
            case 105:{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    boolean permWas = PermissionUtils.checkPermChanged(getActivity(), "perm_storage",true);

                    if(!permWas) {
                        JournalTask.writeJournal(getActivity().getApplicationContext(), "Storage permission allowed", "User allowed Storage permission");
                    }
                }else{
                    boolean permWas = PermissionUtils.checkPermChanged(getActivity(), "perm_storage", false);

                    if(permWas){
                        JournalTask.writeJournal(getActivity().getApplicationContext(), "Storage permission denied", "User denied Storage permission");
                    }
                }
                break;
            }

            default:
                // Request codes other than 104 and 105 go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
