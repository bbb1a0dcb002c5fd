/*
 * Stand-in for android.support.v13.app.FragmentCompat (support-v13 is not served at any version):
 * only the permission-result callback interface that the app's fragments implement.
 */
package android.support.v13.app;

import android.support.annotation.NonNull;

/**
 * The support-v13 FragmentCompat also has static helpers such as requestPermissions; this class
 * offers only the callback interface.
 */
public class FragmentCompat {

    /**
     * Receives the result of a permission request.
     */
    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                        @NonNull int[] grantResults);
    }
}
