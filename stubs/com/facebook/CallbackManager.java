/*
 * Stand-in for the Facebook SDK's CallbackManager. The stand-in login answers without starting a
 * Facebook activity (see LoginManager), so no result ever comes back through onActivityResult.
 */
package com.facebook;

import android.content.Intent;

/**
 * Unlike the SDK's, a created manager dispatches nothing to registered callbacks.
 */
public interface CallbackManager {

    /**
     * @return whether the result belonged to a Facebook request; always false here.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
