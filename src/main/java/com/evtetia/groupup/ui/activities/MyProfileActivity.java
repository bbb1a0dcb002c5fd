/*
 * Lets the signed-in user change their first and last name and upload a new avatar or cover
 * picture from the gallery. A picture button calls openGallery, which checks storage permission
 * first and keeps the wanted slot in pendingPick so onRequestPermissionsResult can resume it. The
 * picked image comes back through onActivityResult and is sent by uploadImage. Both uploadImage
 * and saveName map the server response, move to the main thread, switch the progress layout on and
 * off, and register their subscription. A successful upload stores a new shared image timestamp
 * and reloads both pictures; a successful name save writes the names locally and closes the
 * screen.
 */
package com.evtetia.groupup.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evtetia.groupup.R;
import com.evtetia.groupup.db.contracts.LoginContract;
import com.evtetia.groupup.ui.base.RxActivity;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.ImageLoaderUtil;
import com.evtetia.groupup.utils.ImageServices;
import com.evtetia.groupup.utils.LetterTileProvider;
import com.evtetia.groupup.utils.PermissionUtils;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;
import com.makeramen.roundedimageview.RoundedImageView;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedFile;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

import timber.log.Timber;

/**
 * Edits the signed-in user's own name, avatar and cover. Started by HistoryFragment's banner
 * through GroupUpMain with request code 233; any saved change sets RESULT_OK. Changes are stored
 * in users_table and in UserUtil, where the banner and the rest of the app read them.
 */
public class MyProfileActivity extends RxActivity {

    /**
     * The gallery result is matched against these codes to tell avatar from cover. They must stay
     * non-zero because pendingPick uses 0 to mean "nothing waiting".
     */
    private static final int REQUEST_AVATAR = 10;
    private static final int REQUEST_COVER = 11;
    /** PermissionUtils.Storage asks with this code. */
    private static final int REQUEST_STORAGE = 105;

    ImageView coverView;
    RoundedImageView avatarView;
    EditText firstNameView;
    EditText lastNameView;
    View progressLayout;

    /** The gallery request waiting for the storage permission, 0 when none. */
    private int pendingPick = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.my_profile_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        coverView = (ImageView) findViewById(R.id.my_profile_cover);
        avatarView = (RoundedImageView) findViewById(R.id.my_profile_avatar);
        firstNameView = (EditText) findViewById(R.id.my_profile_first_name);
        lastNameView = (EditText) findViewById(R.id.my_profile_last_name);
        progressLayout = findViewById(R.id.progress_layout);

        UserUtil userUtil = UserUtil.getInstance();
        // Names are filled in only on a fresh start; after re-creation the EditTexts restore the
        // text the user had typed, and this avoids overwriting it.
        if (savedInstanceState == null) {
            firstNameView.setText(userUtil.firstName);
            lastNameView.setText(userUtil.lastName);
        }
        // Images are not part of saved state, so they are loaded on every creation.
        loadImages();

        findViewById(R.id.my_profile_change_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery(REQUEST_AVATAR);
            }
        });
        findViewById(R.id.my_profile_change_cover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery(REQUEST_COVER);
            }
        });
        findViewById(R.id.my_profile_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveName();
            }
        });
        findViewById(R.id.my_profile_blocked_users).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyProfileActivity.this, BlockedUsersActivity.class));
            }
        });
    }

    /**
     * Loads avatar and cover the way HistoryFragment's banner does: both URLs carry
     * UserUtil.imageTimestamp, so a new timestamp gives new URLs and fresh images.
     */
    private void loadImages() {
        UserUtil userUtil = UserUtil.getInstance();
        // The letter tile from the user's names and id is both the placeholder and the fallback
        // for the avatar; the cover request below has neither.
        Bitmap letter = new LetterTileProvider(this).getLetterTile(userUtil.firstName, userUtil.lastName, userUtil.mId);
        BitmapDrawable letterDrawable = new BitmapDrawable(getResources(), letter);
        // The disk cache is skipped, so each load goes to the network. Together with the timestamp
        // in the URL, a changed timestamp always shows the new picture.
        Glide.with(this)
                .load(ImageLoaderUtil.getProfileUrl(getApplicationContext(), userUtil.mId, 450, 450, userUtil.imageTimestamp))
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(letterDrawable)
                .error(letterDrawable)
                .into(avatarView);
        Glide.with(this)
                .load(ImageLoaderUtil.getCoverUrl(getApplicationContext(), userUtil.mId, userUtil.imageTimestamp))
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(coverView);
    }

    private void openGallery(int requestCode) {
        // Without permission the gallery is not opened yet. The request code is kept and the
        // permission dialog is shown, and the pick resumes only after a grant.
        if (!PermissionUtils.Storage.checkPermissionGranted(this)) {
            pendingPick = requestCode;
            PermissionUtils.Storage.requestPermission(this);
        } else {
            // Picks from the shared external image store, limited to image types. The chosen item
            // comes back to onActivityResult with the same requestCode.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The pick resumes only for the storage request, and only when it was granted and a pick
        // was waiting. grantResults is empty when the permission dialog is interrupted, hence the
        // length check.
        if (requestCode == REQUEST_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingPick != 0) {
            openGallery(pendingPick);
        }
        // Cleared after every result, granted or not, so a later grant cannot reopen the gallery
        // unasked. Clearing after openGallery is fine because, with permission granted,
        // openGallery does not touch pendingPick.
        pendingPick = 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without data are ignored, as are all other request codes.
        if ((requestCode == REQUEST_AVATAR || requestCode == REQUEST_COVER)
                && resultCode == Activity.RESULT_OK && data != null) {
            String path = ImageServices.getPath(this, data.getData());
            Timber.d("Picked image %s", path);
            // The request code alone decides the slot: REQUEST_COVER sends a cover upload,
            // REQUEST_AVATAR an avatar upload.
            uploadImage(path, requestCode == REQUEST_COVER);
        }
    }

    /**
     * Sends the picture as a JPEG of at most 1200x1200 to user/profileimage or user/coverimage.
     * The answer's image_info timestamp becomes UserUtil.imageTimestamp and is stored in
     * users_table.
     */
    private void uploadImage(String path, final boolean cover) {
        TypedFile typedFile = ImageServices.getTypedFile(getApplicationContext(), path, "image/jpeg", 1200, 1200);
        // When no file can be prepared, the user gets an error toast and no request is made; the
        // progress layout is never shown in that case.
        if (typedFile == null) {
            Toast.makeText(this, R.string.request_error, Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress(true);
        UserUtil userUtil = UserUtil.getInstance();
        // This API instance is built with a JPEG content type, separate from the one saveName uses
        // for its JSON body.
        Api apiImage = ApiUtil.getApi(getApplicationContext(), "image/jpeg");
        Observable<Response> upload = cover
                ? apiImage.uploadCover(typedFile, userUtil.getAuthMap(), userUtil.mToken)
                : apiImage.uploadAvatar(typedFile, userUtil.getAuthMap(), userUtil.mToken);
        Subscription subscription = upload
                .map(new Func1<Response, Long>() {
                    @Override
                    public Long call(Response response) {
                        String body = ApiUtil.toString(response);
                        Timber.d("Upload %s response: %s", cover ? "cover" : "avatar", body);
                        try {
                            JSONObject json = new JSONObject(body);
                            // Any result other than "ok" becomes null, which onNext treats as a
                            // failure.
                            if (!"ok".equals(json.optString("result"))) {
                                return null;
                            }
                            JSONObject imageInfo = json.optJSONObject("image_info");
                            // Fallback timestamp in seconds: 12,345,678 ms becomes 12,345. It is
                            // used when image_info or the slot's key is absent, so the URLs still
                            // change after an upload.
                            long now = System.currentTimeMillis() / 1000;
                            return imageInfo != null
                                    ? imageInfo.optLong(cover ? "cover_image_ts" : "user_image_ts", now)
                                    : now;
                        } catch (JSONException | NullPointerException e) {
                            Timber.e(e, e.getMessage());
                            return null;
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, e.getMessage());
                        showProgress(false);
                        Toast.makeText(getApplicationContext(), R.string.request_error, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Long timestamp) {
                        showProgress(false);
                        if (timestamp == null) {
                            Toast.makeText(getApplicationContext(), R.string.request_error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // One timestamp keys both the avatar and the cover URLs.
                        UserUtil.getInstance().imageTimestamp = timestamp;
                        LoginContract.editUserTimestamp(timestamp);
                        // RESULT_OK is set without finishing, so the user can keep editing. It
                        // stays the result when the screen later closes through the up button or
                        // an unchanged name save.
                        setResult(Activity.RESULT_OK);
                        // Reloading here reads the new timestamp just stored, giving new URLs for
                        // both images.
                        loadImages();
                    }
                });
        addSubscription(subscription);
    }

    /**
     * PUT user/{id} with the new names under user_profile; on "ok" users_table and UserUtil get
     * them too (birthday and gender are kept as stored) and the screen closes.
     */
    private void saveName() {
        // Trimming makes whitespace-only names count as empty: "  " becomes "" and gets the
        // required-name error.
        final String firstName = firstNameView.getText().toString().trim();
        final String lastName = lastNameView.getText().toString().trim();
        // The first name is checked first; if both are empty only the first field shows an error,
        // and nothing is sent.
        if (firstName.isEmpty()) {
            firstNameView.setError(getString(R.string.my_profile_name_required));
            return;
        }
        if (lastName.isEmpty()) {
            lastNameView.setError(getString(R.string.my_profile_name_required));
            return;
        }
        UserUtil userUtil = UserUtil.getInstance();
        // Unchanged names skip the request and close the screen without setting a result here; a
        // RESULT_OK set earlier by an upload still stands.
        if (firstName.equals(userUtil.firstName) && lastName.equals(userUtil.lastName)) {
            finish();
            return;
        }

        JSONObject request = new JSONObject();
        try {
            // The user id appears both in this body and as the path argument of updateUser below.
            request.put("id", userUtil.mId);
            request.put("username", userUtil.mUsername);
            // The device id is the platform's ANDROID_ID with an "and|" prefix.
            request.put("deviceid", "and|" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            JSONObject userProfile = new JSONObject();
            userProfile.put("first_name", firstName);
            userProfile.put("last_name", lastName);
            request.put("user_profile", userProfile);
        } catch (JSONException e) {
            Timber.e(e, e.getMessage());
        }
        Timber.d("Update user request: %s", request);

        showProgress(true);
        Api api = ApiUtil.getApi(getApplicationContext());
        Subscription subscription = api.updateUser(userUtil.mId, new TypedJsonString(request.toString()), userUtil.mToken)
                .map(new Func1<Response, Boolean>() {
                    @Override
                    public Boolean call(Response response) {
                        String body = ApiUtil.toString(response);
                        Timber.d("Update user response: %s", body);
                        try {
                            // True only for a body whose result is exactly "ok"; unparseable
                            // bodies give false and are handled like a refused update.
                            return "ok".equals(new JSONObject(body).optString("result"));
                        } catch (JSONException | NullPointerException e) {
                            return false;
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, e.getMessage());
                        showProgress(false);
                        Toast.makeText(getApplicationContext(), R.string.request_error, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Boolean ok) {
                        showProgress(false);
                        if (!ok) {
                            Toast.makeText(getApplicationContext(), R.string.request_error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String birthday = null;
                        String gender = null;
                        // Birthday and gender are read back from the stored user row so editUser
                        // is given their current values. If there is no cursor or no row, null is
                        // passed for both.
                        Cursor cursor = LoginContract.getUserDetails();
                        if (cursor != null) {
                            // Only the first row is read.
                            if (cursor.moveToFirst()) {
                                birthday = cursor.getString(cursor.getColumnIndex(LoginContract.KEY_BIRTHDAY));
                                gender = cursor.getString(cursor.getColumnIndex(LoginContract.KEY_GENDER));
                            }
                            // The cursor is closed whether or not a row was found.
                            cursor.close();
                        }
                        // Also sets UserUtil.firstName and lastName.
                        LoginContract.editUser(firstName, lastName, birthday, gender);
                        Toast.makeText(getApplicationContext(), R.string.my_profile_saved, Toast.LENGTH_SHORT).show();
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
        addSubscription(subscription);
    }

    private void showProgress(boolean show) {
        progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up simply finishes, returning to the caller with whatever result has been set.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
