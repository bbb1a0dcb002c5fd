/*
 * Exposes the Activity given at construction and builds a ShareFeatureImpl around it. Dagger feeds
 * provideShareFeature the Activity from provideActivity, with a new feature on each request.
 */
package com.evtetia.groupup.di;

import android.app.Activity;

import com.evtetia.groupup.features.ShareFeature;
import com.evtetia.groupup.features.ShareFeatureImpl;

import dagger.Module;
import dagger.Provides;

@Module
public class ShareModule {

    private Activity activity;

    public ShareModule(Activity activity) {
        this.activity = activity;
    }

    @Provides
    public Activity provideActivity() {
        return activity;
    }


    @Provides
    public ShareFeature provideShareFeature(Activity activity) {
        return new ShareFeatureImpl(activity);
    }
}
