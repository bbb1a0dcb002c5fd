/*
 * Binds TwitterFeature to a new TwitterFeatureImpl on every request. The module keeps no state.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.features.TwitterFeature;
import com.evtetia.groupup.features.TwitterFeatureImpl;

import dagger.Module;
import dagger.Provides;

@Module
public class TwitterModule {

    public TwitterModule() {
    }

    @Provides
    public TwitterFeature provideTwitterFeature() {
        return new TwitterFeatureImpl();
    }
}
