/*
 * Stand-in for the Facebook SDK's LoginManager (Facebook's login can't be reached). A login asks
 * nobody: it makes current an AccessToken with a made-up token string, the local user's id and the
 * permissions asked for (added to those of the current token), then calls onSuccess of the
 * callback registered last, on the main looper.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {

    /**
     * The id of the local user that every stand-in login signs in.
     */
    private static final String LOCAL_USER_ID = "100000000000001";

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // callbackManager is ignored; the callback is kept here and replaces any earlier one.
        this.callback = callback;
    }

    /**
     * Both setters ignore their argument.
     */
    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        return this;
    }

    public LoginManager setDefaultAudience(DefaultAudience defaultAudience) {
        return this;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
        logIn(permissions);
    }

    /**
     * Never shows UI, cancels or fails, and even publish permissions are granted at once.
     */
    private void logIn(Collection<String> permissions) {
        Set<String> granted = new HashSet<>(permissions);
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null) {
            granted.addAll(current.getPermissions());
        }
        // Every login gets a fresh random token string.
        AccessToken token = new AccessToken(UUID.randomUUID().toString(), LOCAL_USER_ID, granted);
        AccessToken.setCurrentAccessToken(token);

        final FacebookCallback<LoginResult> target = callback;
        final LoginResult result = new LoginResult();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onSuccess(result);
                }
            }
        });
    }
}
