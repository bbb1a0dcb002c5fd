/*
 * Replaces DrawableInflater's inflation by class name under Robolectric, so that framework
 * drawables named in XML are loaded through the class loader that loaded Drawable itself and are
 * built with their public no-argument constructor.
 */
package com.evtetia.groupup;

import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix for Robolectric: appcompat 23.2.1 wraps an activity's Resources with the deprecated
 * constructor, whose class loader is the JVM's system loader. Framework drawables named by class
 * (the ProgressBar's AnimationScaleListDrawable) then load outside the sandbox and fail to cast.
 * On a device the system loader holds the framework; here the sandbox's loader does.
 */
@Implements(className = "android.graphics.drawable.DrawableInflater", isInAndroidSdk = false)
public class ShadowDrawableInflater {

    @Implementation
    protected Drawable inflateFromClass(String className) throws ReflectiveOperationException {
        // Passing true runs the class's static initialisers. asSubclass throws ClassCastException
        // for a class that is not a Drawable, and getConstructor needs a public no-argument
        // constructor.
        return Class.forName(className, true, Drawable.class.getClassLoader())
                .asSubclass(Drawable.class).getConstructor().newInstance();
    }
}
