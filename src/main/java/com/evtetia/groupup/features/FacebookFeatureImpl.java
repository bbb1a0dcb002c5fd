/*
 * Implements Facebook login on top of the SDK's shared LoginManager and the current access token.
 * A caller registers its callback with onCreate, starts a login with loginWithWritePermissions,
 * and must pass the host's activity result to onLoginActivityResult. That last step lets this
 * instance's callback manager deliver the outcome to the registered callback.
 */
package com.evtetia.groupup.features;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.evtetia.groupup.utils.FBUtil;

import java.util.Arrays;

public class FacebookFeatureImpl implements FacebookFeature {

    /**
     * Each instance has its own callback manager, so a login result reaches the callback from
     * onCreate only when it arrives through this same instance's onLoginActivityResult.
     */
    CallbackManager fbCallbackManager = CallbackManager.Factory.create();

    @Override
    public void onCreate(FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(fbCallbackManager,callback);
    }

    @Override
    public boolean checkFacebookUserIsLoggedIn() {
        // Any current token counts here, whatever permissions it holds.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    @Override
    public boolean checkFacebookUserIsLoggedWritePermissions() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Needs every permission returned by FBUtil.getWritePermissions; a token that lacks even
        // one of them gives false.
        return (accessToken != null &&
                accessToken.getPermissions().containsAll(Arrays.asList(FBUtil.getWritePermissions())));
    }

    @Override
    public void loginWithWritePermissions(Activity activity) {
        // These setters change the shared LoginManager, so the native-with-web-fallback behaviour
        // and the friends audience also apply to later logins made elsewhere.
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK)
                .setDefaultAudience(DefaultAudience.FRIENDS)
                .logInWithPublishPermissions(activity,
                        Arrays.asList(FBUtil.getWritePermissions()));
    }

    @Override
    public void loginWithWritePermissions(Fragment fragment) {
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK)
                .setDefaultAudience(DefaultAudience.FRIENDS)
                .logInWithPublishPermissions(fragment,
                        Arrays.asList(FBUtil.getWritePermissions()));
    }

    @Override
    public void onLoginActivityResult(int requestCode, int resultCode, Intent data) {
        fbCallbackManager.onActivityResult(requestCode,resultCode,data);
    }
}
