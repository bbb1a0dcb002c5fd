/*
 * Declares Facebook login support: registering a callback for login results, checking the current
 * session and its write permissions, starting a write-permission login from an activity or a
 * fragment, and forwarding activity results.
 */
package com.evtetia.groupup.features;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public interface FacebookFeature {

    void onCreate(FacebookCallback<LoginResult> callback);
    boolean checkFacebookUserIsLoggedIn();
    boolean checkFacebookUserIsLoggedWritePermissions();
    void loginWithWritePermissions(Activity activity);
    void loginWithWritePermissions(Fragment fragment);

    void onLoginActivityResult(int requestCode, int resultCode, Intent data);

}
