/*
 * Sends plan invitations from the app through the Android share sheet, a chosen app package,
 * Instagram, Twitter, Facebook and Messenger. Image shares download the picture with Glide and
 * draw it through MemeShareFeatureImpl with the plan name as the caption. The result is saved to
 * the device's image store through getImageUri to get a Uri to attach. Every path runs from the
 * activity given to the constructor, and image work finishes later in Glide callbacks, so a share
 * call returns before anything is sent. The three share flags are only stored and read back here.
 */
package com.evtetia.groupup.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ShareCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.ShareApi;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.evtetia.groupup.R;
import com.evtetia.groupup.utils.ImageServices;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Media;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.MediaService;
import com.twitter.sdk.android.core.services.StatusesService;

import java.io.ByteArrayOutputStream;

import retrofit.mime.TypedFile;

import timber.log.Timber;

public class ShareFeatureImpl implements ShareFeature {

    public static final String TYPE_TEXT = "text/plain";
    public static final String TYPE_JPEG = "image/jpeg";
    /**
     * Request code the activity receives in onActivityResult when an Instagram share that was
     * started for a result returns.
     */
    public static final int REQUEST_INSTAGRAM_SHARE = 222;
    private static final String SHARE_TEXT_FORMAT = "I am going to %s! Join GroupUp to share your activities. %s";

    /**
     * Each flag starts as false and is read and written only through the getters and setters.
     */
    boolean shareOnTwitter;
    boolean shareOnFacebook;
    boolean shareOnInstagram;

    /**
     * Host for intents, resources and package checks; results of startActivityForResult come back
     * to it.
     */
    Activity launchingActivity;

    public ShareFeatureImpl(Activity launchingActivity) {
        shareOnTwitter = false;
        shareOnFacebook = false;
        shareOnInstagram = false;
        this.launchingActivity = launchingActivity;
    }

    @Override
    public void shareGenericGroupUp(String planName, String inviterFirstName, @Nullable SimpleTarget<Bitmap> simpleTarget) {
        // With no picture URL the text branch runs, so simpleTarget is never used by this
        // overload.
        shareGenericGroupUp(planName, inviterFirstName, null, null, simpleTarget);
    }

    /**
     * Picks one of three paths. Without a picture URL it shares text, either through the chooser
     * or straight to packageName. With a URL and a target, it only downloads the picture into that
     * target, which then does all the sharing; packageName is not used on that path. With a URL
     * and no target, it renders and attaches the image itself. A packageName that is not installed
     * ends the call silently, with nothing shared.
     */
    @Override
    public void shareGenericGroupUp(String planName, String inviterFirstName, @Nullable String feedPictureUrl, @Nullable String packageName, @Nullable SimpleTarget<Bitmap> simpleTarget) {
        String inviteUrl =
                this.launchingActivity.getResources().getString(R.string.link_download);

        Intent intent;
        // Null and empty URLs are treated alike.
        if (feedPictureUrl == null || feedPictureUrl.isEmpty()) {
            if (packageName == null) {
                ShareCompat.IntentBuilder.from(
                        this.launchingActivity)
                        .setChooserTitle("Share GroupUp")
                        .setText(String.format(
                                ShareFeatureImpl.SHARE_TEXT_FORMAT,
                                planName, inviteUrl))
                        .setType(ShareFeatureImpl.TYPE_TEXT)
                        .startChooser();
            } else {
                try {
                    // Only tests that the package is installed; a missing package throws, and the
                    // share is dropped.
                    launchingActivity.getPackageManager().getApplicationInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    return;
                }
                intent = ShareCompat.IntentBuilder.from(
                        this.launchingActivity)
                        .setChooserTitle("Share GroupUp")
                        .setText(String.format(
                                ShareFeatureImpl.SHARE_TEXT_FORMAT,
                                planName, inviteUrl))
                        .setType(ShareFeatureImpl.TYPE_TEXT).getIntent();
                // Setting the package sends the intent straight to that app instead of through the
                // chooser.
                intent.setPackage(packageName);
                launchingActivity.startActivity(intent);
            }
        } else {

            //Download feedPictureUrl to bitmap and perform action on it
            if (simpleTarget != null) {
                // Loads through the application context, so the download is not bound to the
                // activity's lifecycle.
                Glide.with(this.launchingActivity.getApplication())
                        .load(feedPictureUrl)
                        .asBitmap()
                        .into(simpleTarget);
            } else {
                Glide.with(this.launchingActivity.getApplication())
                        .load(feedPictureUrl)
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>(1600, 1600) {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                                MemeShareFeatureImpl memeShareFeature = new MemeShareFeatureImpl(launchingActivity);
                                // The plan name becomes the caption, and the banner is always
                                // drawn.
                                Uri uri = getImageUri(launchingActivity, memeShareFeature.generateShareMeme(launchingActivity, resource, planName, true));

                                if (packageName == null) {
                                    ShareCompat.IntentBuilder.from(
                                            launchingActivity)
                                            .setChooserTitle("Share GroupUp")
                                            .setText(String.format(
                                                    ShareFeatureImpl.SHARE_TEXT_FORMAT,
                                                    planName,  inviteUrl))
                                            .setStream(uri)
                                            .setType(ShareFeatureImpl.TYPE_JPEG).startChooser();
                                } else {
                                    try {
                                        launchingActivity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        return;
                                    }
                                    Intent intent =
                                            ShareCompat.IntentBuilder.from(
                                                    launchingActivity)
                                                    .setChooserTitle("Share GroupUp")
                                                    .setText(String.format(
                                                            ShareFeatureImpl.SHARE_TEXT_FORMAT,
                                                            planName, inviteUrl))
                                                    .setStream(uri)
                                                    .setType(ShareFeatureImpl.TYPE_JPEG).getIntent();
                                    intent.setPackage(packageName);
                                    // Instagram is started for a result, so the activity sees
                                    // REQUEST_INSTAGRAM_SHARE when it returns; other apps are
                                    // started normally.
                                    if (packageName.equals("com.instagram.android")) {
                                        launchingActivity.startActivityForResult(intent, ShareFeatureImpl.REQUEST_INSTAGRAM_SHARE);
                                    } else {
                                        launchingActivity.startActivity(intent);
                                    }
                                }
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                super.onLoadFailed(e, errorDrawable);
                                Timber.e(e, e.getMessage());
                                // With no picture to draw, the plan is shared as text, as for
                                // an empty picture URL.
                                shareGenericGroupUp(planName, inviterFirstName, null, packageName, null);
                            }
                        });
            }
        }
    }

    /**
     * Saves inImage as a new entry in the device's image store, titled GU_IMG_ plus the current
     * time in milliseconds, and returns the content path it gives back, parsed as a Uri.
     */
    public static Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "GU_IMG_" + System.currentTimeMillis(), null);
        // insertImage may return null when saving fails; null is returned then.
        if (path == null) {
            return null;
        }
        return Uri.parse(path);
    }

    /**
     * Posts an Open Graph plan action with the trimmed activity text as the object's title.
     * ShareApi posts with the current access token and shows no dialog, so a login with publish
     * permissions, such as FacebookFeature requests, must come first. Success and errors are only
     * logged, a cancel is ignored, and nothing is reported back to the caller.
     */
    @Override
    public void shareGroupUpOnFacebook(String activity) {

        // Both Open Graph types below are prefixed with the app's Facebook namespace string, as in
        // <namespace>:groupup and <namespace>:plan.
        String fbAppNamespace = launchingActivity.getResources().getString(R.string.fb_app_namespace);

        // The action holds this object under the key groupup, and the content's preview property
        // name must name that same key.
        ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
                .putString("og:type", fbAppNamespace + ":groupup")
                .putString("og:title", activity.trim())
                .putString("og:image", "http://www.shareapp.example/img/feature.png")
                .putString("og:site_name", "GroupUp")
                .putString("og:description",
                        "Use GroupUp to discover what your friends are doing and plan activities with them.")
                .putString("og:url", "http://shareapp.example").build();


        // create an action
        ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                .setActionType(fbAppNamespace +":plan")
                .putObject("groupup", object)
                .putBoolean("fb:explicitly_shared", true)
                .build();

        // create the content
        ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                .setPreviewPropertyName("groupup")
                .setAction(action)
                .build();

        // share the content using the share api
        ShareApi.share(content, new FacebookCallback<com.facebook.share.Sharer.Result>() {
            @Override
            public void onSuccess(com.facebook.share.Sharer.Result result) {
                Timber.d("Facebook Post Made Successfully - Post id: %s", result.getPostId());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Timber.e(error, error.getMessage());
            }
        });
    }


    /**
     * Downloads imageUrl through shareGenericGroupUp with its own target, renders the meme and
     * uploads it to Twitter's media service. Only after the upload succeeds does it post
     * tweetString with the returned media id, handing the post's outcome to callback. An upload
     * failure is only logged, and callback is never called then. With a null or empty imageUrl,
     * the generic text chooser opens instead and nothing is tweeted.
     */
    @Override
    public void shareGroupUpOnTwitter(String activity, String imageUrl, final String tweetString, final Callback<Tweet> callback) {

        // Application context used to turn the saved image's Uri into a file path for the upload.
        final Context appContext = this.launchingActivity.getApplication();

        shareGenericGroupUp(activity, null, imageUrl, null, new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                MemeShareFeatureImpl memeShareFeature = new MemeShareFeatureImpl(launchingActivity);
                Uri uri = getImageUri(launchingActivity, memeShareFeature.generateShareMeme(launchingActivity, resource, activity, true));

                //Now upload to Twitter
                MediaService mediaService = Twitter.getApiClient().getMediaService();
                TypedFile typedFile = ImageServices.getTypedFile(launchingActivity, ImageServices.getPath(appContext, uri), ShareFeatureImpl.TYPE_JPEG);
                mediaService.upload(typedFile, null, null, new Callback<Media>() {
                    @Override
                    public void success(Result<Media> result) {
                        Timber.d("Twitter Share: Successfully uploaded Media");
                        StatusesService statusesService = Twitter.getApiClient().getStatusesService();
                        // The media id string from the upload attaches the image to this status.
                        statusesService.update(
                                tweetString,
                                null,
                                false,
                                null,
                                null,
                                null,
                                false,
                                false,
                                result.data.mediaIdString,
                                callback);
                    }

                    @Override
                    public void failure(TwitterException e) {
                        Timber.e(e, e.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Targets the Instagram package on both paths. With no URL, the text goes straight to
     * Instagram; with a URL, this target renders the meme and sends it with the caption text,
     * started for REQUEST_INSTAGRAM_SHARE. If Instagram is not installed, nothing is shared in
     * either case.
     */
    @Override
    public void shareGroupUpOnInstagram(String activity,  String inviterFirstName, String url) {
        shareGenericGroupUp(activity, inviterFirstName, url, "com.instagram.android", new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                MemeShareFeatureImpl memeShareFeature = new MemeShareFeatureImpl(launchingActivity);
                Uri uri = getImageUri(launchingActivity, memeShareFeature.generateShareMeme(launchingActivity, resource, activity, true));

                String packageName = "com.instagram.android";
                try {
                    launchingActivity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    return;
                }
                Intent intent =
                        ShareCompat.IntentBuilder.from(
                                launchingActivity)
                                .setChooserTitle("Share GroupUp")
                                .setText(String.format(
                                        ShareFeatureImpl.SHARE_TEXT_FORMAT, activity,
                                        launchingActivity.getResources().getString(R.string.link_download)))
                                .setStream(uri)
                                .setType(ShareFeatureImpl.TYPE_JPEG).getIntent();
                intent.setPackage(packageName);
                if (packageName.equals("com.instagram.android")) {
                    launchingActivity.startActivityForResult(intent, ShareFeatureImpl.REQUEST_INSTAGRAM_SHARE);
                } else {
                    launchingActivity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Downloads url into a 1600 by 1600 target, renders the meme with planName as the caption, and
     * hands its Uri to Messenger with 101 as the request code. Loading through the activity ties
     * the request to that activity's lifecycle in Glide. A failed load is only logged, and nothing
     * is shared.
     */
    @Override
    public void shareInviteOnMessenger(String planName, String inviterFirstName, final String url) {
        Glide.with(launchingActivity).load(url).asBitmap().into(new SimpleTarget<Bitmap>(1600, 1600) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                MemeShareFeatureImpl memeShareFeature = new MemeShareFeatureImpl(launchingActivity);
                Uri uri = getImageUri(launchingActivity, memeShareFeature.generateShareMeme(launchingActivity, resource,  planName, true));
                ShareToMessengerParams shareToMessengerParams =
                        ShareToMessengerParams.newBuilder(uri, TYPE_JPEG)
                                .build();
                MessengerUtils.shareToMessenger(
                        launchingActivity,
                        101,
                        shareToMessengerParams);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);
                Timber.e(e, e.getMessage());
            }

        });
    }

    /**
     * A constant false; the share flags do not affect it.
     */
    @Override
    public boolean enabled() {
        return false;
    }

    @Override
    public boolean getShareOnFacebook() {
        return shareOnFacebook;
    }

    @Override
    public void setShareOnFacebook(boolean shareOnFacebook) {
        this.shareOnFacebook = shareOnFacebook;
    }

    @Override
    public boolean getShareOnInstagram() {
        return shareOnInstagram;
    }

    @Override
    public void setShareOnInstagram(boolean shareOnInstagram) {
        this.shareOnInstagram = shareOnInstagram;
    }

    @Override
    public boolean getShareOnTwitter() {
        return shareOnTwitter;
    }

    @Override
    public void setShareOnTwitter(boolean shareOnTwitter) {
        this.shareOnTwitter = shareOnTwitter;
    }

    private interface BitmapDownloadListener {
        void onDownloadCompleted(Bitmap bitmap);

        void onDownloadFailed();
    }
}
