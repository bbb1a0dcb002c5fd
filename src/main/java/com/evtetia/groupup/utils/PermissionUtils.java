/*
 * Groups runtime permissions into nested classes, one per permission. Each class offers a check
 * and, except Contacts, a request from an Activity or a support Fragment. The answer arrives
 * asynchronously in the caller's onRequestPermissionsResult with that class's request code.
 * checkPermChanged stands apart: it stores a granted flag in the default SharedPreferences so a
 * caller can compare the current state with the last stored one.
 */
package com.evtetia.groupup.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks and requests. The request codes are the ones the screens'
 * onRequestPermissionsResult handlers expect: Location 101, Camera 104, Storage 105.
 */
public class PermissionUtils {

    private static final int REQUEST_LOCATION = 101;
    private static final int REQUEST_CAMERA = 104;
    private static final int REQUEST_STORAGE = 105;

    /**
     * ContextCompat also works below API 23, where permissions declared in the manifest report as
     * granted.
     */
    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stores the new state of a permission under key and returns the state stored before
     * (false when none was stored), so callers can tell a change.
     */
    public static boolean checkPermChanged(Context context, String key, boolean granted) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Trace: the first call with granted true returns false, and the next call with the same
        // key returns true. apply writes to disk later, but the in-memory value is updated at
        // once, so an immediate repeat call already sees the new flag.
        boolean previous = preferences.getBoolean(key, false);
        preferences.edit().putBoolean(key, granted).apply();
        return previous;
    }

    public static class Storage {
        private static final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        public static boolean checkPermissionGranted(Context context) {
            return isGranted(context, PERMISSION);
        }

        public static void requestPermission(Activity activity) {
            // The result is delivered to the Activity's onRequestPermissionsResult with code 105.
            ActivityCompat.requestPermissions(activity, new String[]{PERMISSION}, REQUEST_STORAGE);
        }

        public static void requestPermission(Fragment fragment) {
            // The result is delivered to this fragment's own onRequestPermissionsResult with code
            // 105.
            fragment.requestPermissions(new String[]{PERMISSION}, REQUEST_STORAGE);
        }
    }

    public static class Camera {
        private static final String PERMISSION = Manifest.permission.CAMERA;

        public static boolean checkPermissionGranted(Context context) {
            return isGranted(context, PERMISSION);
        }

        public static void requestPermission(Activity activity) {
            // The Activity receives the answer with code 104.
            ActivityCompat.requestPermissions(activity, new String[]{PERMISSION}, REQUEST_CAMERA);
        }

        public static void requestPermission(Fragment fragment) {
            // The fragment receives the answer with code 104.
            fragment.requestPermissions(new String[]{PERMISSION}, REQUEST_CAMERA);
        }
    }

    public static class Location {
        private static final String PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;

        public static boolean checkPermissionGranted(Context context) {
            return isGranted(context, PERMISSION);
        }

        public static void requestPermission(Activity activity) {
            // The Activity receives the answer with code 101.
            ActivityCompat.requestPermissions(activity, new String[]{PERMISSION}, REQUEST_LOCATION);
        }

        public static void requestPermission(Fragment fragment) {
            // The fragment receives the answer with code 101.
            fragment.requestPermissions(new String[]{PERMISSION}, REQUEST_LOCATION);
        }
    }

    public static class Contacts {
        /**
         * Contacts has only a check and no request code of its own.
         */
        private static final String PERMISSION = Manifest.permission.READ_CONTACTS;

        public static boolean checkPermissionGranted(Context context) {
            return isGranted(context, PERMISSION);
        }
    }
}
