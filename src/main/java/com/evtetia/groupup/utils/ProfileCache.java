/*
 * Process-wide map from user id to RefreshUsersTask.UserProfile, created lazily and never cleared.
 * Every access locks the map itself, so background tasks and the UI can share one instance.
 */
package com.evtetia.groupup.utils;

import android.support.v4.util.ArrayMap;

import com.evtetia.groupup.tasks.RefreshUsersTask;

/**
 * In-memory cache of user profiles (names and avatar timestamps) by user id, filled by the tasks
 * that fetch profiles so later lists can skip the request.
 */
public class ProfileCache {

    private static ProfileCache instance;

    /**
     * ArrayMap has no locking of its own, which is why every method synchronizes on it. Putting an
     * id again replaces the earlier profile.
     */
    private final ArrayMap<String, RefreshUsersTask.UserProfile> profiles = new ArrayMap<>();

    private ProfileCache() {
    }

    public static synchronized ProfileCache getInstance() {
        if (instance == null) {
            instance = new ProfileCache();
        }
        return instance;
    }

    /**
     * The cached profile, or null when the user is unknown.
     */
    public RefreshUsersTask.UserProfile getProfile(String userId) {
        synchronized (profiles) {
            return profiles.get(userId);
        }
    }

    public void putProfile(String userId, RefreshUsersTask.UserProfile profile) {
        synchronized (profiles) {
            profiles.put(userId, profile);
        }
    }

    /**
     * A copy of the cache, safe to walk while other threads add profiles.
     */
    public ArrayMap<String, RefreshUsersTask.UserProfile> getMap() {
        synchronized (profiles) {
            // Only the entries are copied: the UserProfile objects are the same instances the
            // cache holds.
            return new ArrayMap<>(profiles);
        }
    }
}
