/*
 * Shows a swipeable full-screen carousel of images. The activity reads an array of image URLs and
 * a start index from its intent, gives the array to a state pager adapter that builds one fragment
 * per URL, and opens on the requested page. Each fragment loads its URL with Glide into a progress
 * image view; for non-GIF URLs it then adds PhotoView zoom gestures and a tap that toggles the
 * action bar. Each fragment's options menu offers share, download and flag. Share and download
 * both fetch the image again through Glide and write its bytes into the public Downloads
 * directory, then either open a share chooser or ask the media scanner to index the file.
 */
package com.evtetia.groupup.ui.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.evtetia.groupup.R;
import com.evtetia.groupup.tasks.FlagTask;
import com.evtetia.groupup.ui.widgets.ProgressImageView;
import com.evtetia.groupup.utils.UserUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewer extends AppCompatActivity {

    /**
     * Intent key for the String array of image URLs; callers must store the array under this exact
     * key.
     */
    public static final String EXTRA_URLS = "url";
    /**
     * Intent key for the index of the first page to show; a missing value falls back to 0.
     */
    public static final String EXTRA_POSITION = "carousel_position";
    @Bind(R.id.imageviewer_viewpager)
    ViewPager viewPager;
    /**
     * Stays null when the intent has no extras or no URL array; in that case no adapter is ever
     * set and the pager shows nothing.
     */
    private String[] urlsArray;
    private int startPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        ButterKnife.bind(this);

        // Both failure branches show the same toast, but the activity does not finish, so the user
        // sees an empty screen with the action bar.
        if(getIntent() != null && getIntent().getExtras()!= null) {
            urlsArray = getIntent().getStringArrayExtra(EXTRA_URLS);
            if(urlsArray != null) {
                startPosition = getIntent().getIntExtra(EXTRA_POSITION, 0);
                ImageViewerFragmentPagerAdapter adapter = new ImageViewerFragmentPagerAdapter(
                        getSupportFragmentManager(), urlsArray);

                // The adapter must be set before setCurrentItem, because the pager has no pages to
                // move to until then; for example, three URLs with position 2 open on the last
                // image.
                viewPager.setAdapter(adapter);
                viewPager.setCurrentItem(startPosition);
            } else {
                Toast.makeText(this, "The image requested couldn't be loaded. Please try again later", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "The image requested couldn't be loaded. Please try again later", Toast.LENGTH_SHORT).show();
        }

        // The Up arrow enabled here reaches the fragments as android.R.id.home, and their
        // onOptionsItemSelected finishes this activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.ic_action_bar));
    }

    /**
     * Every other key, including Back, falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallow the hardware menu key
        return keyCode == KeyEvent.KEYCODE_MENU ? true : super.onKeyDown(keyCode, event);
    }

    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and keeps only their saved state, so
     * a long URL list does not keep every loaded image in memory.
     */
    private static class ImageViewerFragmentPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Holds the same array the activity read from the intent; it is not copied.
         */
        String[] imageUrls;

        public ImageViewerFragmentPagerAdapter(FragmentManager fragmentManager, String[] imageUrls) {
            super(fragmentManager);
            this.imageUrls = imageUrls;
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a fresh fragment for each position, and the URL travels in its arguments so a
            // fragment restored by the framework can read it back.
            return ImageViewerFragment.newInstance(imageUrls[position]);
        }

        @Override
        public int getCount() {
            // One page per URL, so an empty array gives a pager with no pages.
            return imageUrls.length;
        }
    }

    /**
     * Shows one image, keeps the zoom attacher for it, and handles the share, download and flag
     * menu actions for that image's URL.
     */
    public static class ImageViewerFragment extends Fragment {
        public static final String EXTRA_IMAGE_URL = "image_url";
        /**
         * Set from the arguments in onCreateView; every later method calls contains on it, so it
         * must be filled in before those methods run.
         */
        String imageUrl;
        @Bind(R.id.image_viewer_image)
        ProgressImageView imageView;
        /**
         * Created only after a non-GIF image has finished loading, so it stays null for GIF URLs
         * and while a load is still running.
         */
        PhotoViewAttacher mAttacher;

        public static ImageViewerFragment newInstance(String imageUrl) {
            Bundle args = new Bundle();
            args.putString(EXTRA_IMAGE_URL, imageUrl);
            ImageViewerFragment fragment = new ImageViewerFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Reading the argument here, before onViewCreated, makes sure imageUrl is set before
            // the Glide load starts.
            imageUrl = getArguments().getString(EXTRA_IMAGE_URL);

            View view = inflater.inflate(R.layout.fragment_imageviewer, container, false);
            // The bind is paired with the unbind in onDestroyView, because the pager can destroy
            // and later recreate this view many times.
            ButterKnife.bind(this, view);
            // Without this flag the framework never calls this fragment's menu callbacks, so
            // share, download, flag and the Up arrow would not work.
            setHasOptionsMenu(true);

            return view;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Sets imageView back to null through the binder, so imageView must not be used after
            // this point.
            ButterKnife.unbind(this);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The headers are sent only with this display request; shareImage and downloadImage
            // load the plain URL string without them.
            GlideUrl glideUrl = new GlideUrl(imageUrl, new LazyHeaders.Builder()
                    .addHeader("Accept-Encoding", "deflate") // To disable gzip encoding from server
                    .addHeader("Content-Type", "application/json")
                    .build());
            // Gives a black backdrop behind images that fitCenter leaves smaller than the view.
            imageView.image.setBackgroundColor(getResources().getColor(android.R.color.black));

            UserUtil userUtil = UserUtil.getInstance();
            String mToken = userUtil.mToken;

            // SOURCE stores the original downloaded bytes on disk, and fitCenter scales the image
            // to fit inside the view while keeping its aspect ratio.
            DrawableRequestBuilder builder = Glide.with(this)
                    .load(glideUrl)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .fitCenter();

            // The later diskCacheStrategy call replaces SOURCE, so these URLs are never written to
            // the disk cache; the test is a plain substring match anywhere in the URL.
            if (imageUrl.contains("timestamp=-1")) {
                builder.diskCacheStrategy(DiskCacheStrategy.NONE);
            }

            // This test looks for "gif", but the attacher check below looks for ".gif", so a URL
            // that contains "gif" without the dot gets the gif content type and still gets zoom.
            imageView.setContentType(imageUrl.contains("gif") ? "gif" : "image");
            // The progress indicator is hidden only in onResourceReady below.
            imageView.showProgress(true);

            // The target's own handling puts the drawable in the view and starts animated
            // drawables; calling super first means the attacher wraps a view that already holds
            // the image.
            builder.into(new GlideDrawableImageViewTarget(imageView.image) {
                @Override
                public void onResourceReady(GlideDrawable drawable, GlideAnimation anim) {
                    super.onResourceReady(drawable, anim);
                    imageView.showProgress(false);
                    if (!imageUrl.contains(".gif")) {
                        // GIFs get no attacher, so they have neither zoom nor the tap-to-toggle
                        // action bar.
                        mAttacher = new PhotoViewAttacher(imageView.image);
                        mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                            @Override
                            public void onViewTap(View view, float x, float y) {
                                // A tap hides the action bar when it is showing and shows it when
                                // hidden, which gives an immersive view; a missing action bar is
                                // ignored.
                                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                                if (actionBar != null) {
                                    if(actionBar.isShowing())
                                        actionBar.hide();
                                    else
                                        actionBar.show();
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * Fetches the image again instead of reading it from the view, writes it to a file named
         * "GU_<millis>_SHARE" plus an extension in Downloads, and shares that file through a
         * chooser.
         */
        private void shareImage() {
            if(imageUrl.contains("gif")) {
                Glide.with(this)
                        .load(imageUrl).asGif()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(new SimpleTarget<GifDrawable>() {
                            @Override
                            public void onResourceReady(GifDrawable resource, GlideAnimation<? super GifDrawable> glideAnimation) {

                                // getData returns the GIF's encoded bytes, so the file that is
                                // shared keeps the animation rather than a single frame.
                                byte[] gifData = resource.getData();
                                String fileName = "GU_" + System.currentTimeMillis() + "_SHARE.gif";
                                File shareImageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
                                        + File.separator + fileName);

                                try {
                                    // An IOException is only printed, and the code after the catch
                                    // still runs, so the intent is built even if the write failed.
                                    shareImageFile.createNewFile();
                                    FileOutputStream fo = new FileOutputStream(shareImageFile);
                                    fo.write(gifData);
                                    fo.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // The stream is a file Uri that points into public Downloads, so
                                // the receiving app reads the file directly from that path.
                                Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                                        .setType("image/gif")
                                        .setChooserTitle("Share GIF")
                                        .setStream(Uri.fromFile(shareImageFile))
                                        .getIntent();

                                startActivityForResult(shareIntent, 100);

                                // The file is only marked for removal when the VM exits, after the
                                // chooser has been launched, so it stays on disk while the
                                // receiving app reads it.
                                shareImageFile.deleteOnExit();
                            }
                        });
            } else {
                // This request is tied to the activity's lifecycle, while the GIF branch above is
                // tied to this fragment's.
                Glide
                        .with(getActivity())
                        .load(imageUrl)
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap loadedImage, GlideAnimation<? super Bitmap> anim) {
                                String fileName = "GU_" + System.currentTimeMillis() + "_SHARE.jpg";
                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                // Non-GIF images are always re-encoded as JPEG at quality 100, so
                                // a PNG source is shared as a JPEG and loses any transparency.
                                loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                                File shareImageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
                                        + File.separator + fileName);

                                try {
                                    shareImageFile.createNewFile();
                                    FileOutputStream fo = new FileOutputStream(shareImageFile);
                                    fo.write(bytes.toByteArray());
                                    fo.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                                        .setType("image/jpeg")
                                        .setChooserTitle("Share Image")
                                        .setStream(Uri.fromFile(shareImageFile))
                                        .getIntent();

                                startActivityForResult(shareIntent, 100);

                                shareImageFile.deleteOnExit();
                            }
                        });
            }
        }

        /**
         * Shows a blocking progress dialog, fetches the image again the same way as shareImage,
         * saves it to Downloads as "GU_<millis>" plus an extension, dismisses the dialog, then
         * asks the media scanner to index the file.
         */
        public void downloadImage() {
            final ProgressDialog progressDialog = new ProgressDialog(getContext(), R.style.Theme_GroupUp_AlertDialog);
            progressDialog.setMessage("Downloading");
            // The dialog cannot be cancelled, so only the success and failure callbacks below
            // close it.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            // Uses the same "gif" substring test as shareImage to choose between keeping the raw
            // GIF bytes and re-encoding the image as JPEG.
            if(imageUrl.contains("gif")) {
                Glide.with(this)
                        .load(imageUrl).asGif()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(new SimpleTarget<GifDrawable>() {
                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                super.onLoadFailed(e, errorDrawable);
                                // The dismiss is skipped once the fragment no longer has an
                                // activity.
                                if(getActivity() != null)
                                    progressDialog.dismiss();
                            }

                            @Override
                            public void onResourceReady(GifDrawable resource, GlideAnimation<? super GifDrawable> glideAnimation) {

                                byte[] gifData = resource.getData();
                                String fileName = "GU_" + System.currentTimeMillis() + ".gif";
                                File shareImageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
                                        + File.separator + fileName);

                                try {
                                    shareImageFile.createNewFile();
                                    FileOutputStream fo = new FileOutputStream(shareImageFile);
                                    fo.write(gifData);
                                    fo.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // Runs after the write attempt whether it worked or not, so the
                                // dialog closes even when the file could not be saved.
                                if(getActivity() != null)
                                    progressDialog.dismiss();

                                // Passing null mime types lets the scanner infer the type from the
                                // file extension; the result is only logged.
                                MediaScannerConnection.scanFile(getActivity(),
                                        new String[]{shareImageFile.getPath()},
                                        null, new MediaScannerConnection.OnScanCompletedListener() {
                                            @Override
                                            public void onScanCompleted(String path, Uri uri) {
                                                Timber.i("MediaScan: %s", String.format("Scanned path %s -> URI = %s", path, uri));
                                            }
                                        });
                            }
                        });
            } else {
                Glide
                        .with(getActivity())
                        .load(imageUrl)
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                super.onLoadFailed(e, errorDrawable);
                                // The bitmap branch dismisses on failure with the same activity
                                // check as the GIF branch.
                                if(getActivity() != null)
                                    progressDialog.dismiss();
                            }

                            @Override
                            public void onResourceReady(Bitmap loadedImage, GlideAnimation<? super Bitmap> anim) {
                                String fileName = "GU_" + System.currentTimeMillis() + ".jpg";
                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                // Same JPEG re-encoding as the share path, so a downloaded non-GIF
                                // file is always saved as a JPEG.
                                loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                                File shareImageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
                                        + File.separator + fileName);

                                try {
                                    shareImageFile.createNewFile();
                                    FileOutputStream fo = new FileOutputStream(shareImageFile);
                                    fo.write(bytes.toByteArray());
                                    fo.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                if(getActivity() != null)
                                    progressDialog.dismiss();

                                MediaScannerConnection.scanFile(getActivity(),
                                        new String[]{shareImageFile.getPath()},
                                        null, new MediaScannerConnection.OnScanCompletedListener() {
                                            @Override
                                            public void onScanCompleted(String path, Uri uri) {
                                                Timber.i("MediaScan: %s", String.format("Scanned path %s -> URI = %s", path, uri));
                                            }
                                        });
                            }
                        });
            }
        }

        /**
         * Asks for confirmation before flagging; "No" only closes the dialog, and "Yes" passes
         * this fragment's context and image URL to FlagTask.
         */
        public void flagContent() {
            AlertDialog.Builder deletePostAlertDialog = new AlertDialog.Builder(getActivity(), R.style.Theme_GroupUp_AlertDialog)
                    .setMessage("Are you sure you want to flag this?")
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            FlagTask.execute(getContext(), imageUrl);
                        }
                    });
            deletePostAlertDialog.show();
        }

        /**
         * Called when a fragment loads an optional {@link Menu}. This method will not
         * be called unless you set {@code true} to {@link #setHasOptionsMenu(boolean)}.
         *
         * @param menu     The Menu to be inflated.
         * @param inflater The MenuInflater.
         */
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Each attached fragment with options enabled adds the items from this menu resource.
            inflater.inflate(R.menu.image_viewer, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            // Item ids without a matching case fall through with no action.
            switch(id) {
                case android.R.id.home:
                    // The Up arrow closes the whole viewer, not just this page.
                    getActivity().finish();
                    break;
                case R.id.share:
                    shareImage();
                    break;
                case R.id.download:
                    downloadImage();
                    break;
                case R.id.flag:
                    flagContent();
                    break;
            }

            // Every case still returns the inherited result, which is false for a Fragment,
            // instead of returning true after handling the item.
            return super.onOptionsItemSelected(item);
        }

    }

}
