/*
 * Binds FacebookFeature to a new FacebookFeatureImpl on every request. The module keeps no state.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.features.FacebookFeature;
import com.evtetia.groupup.features.FacebookFeatureImpl;

import dagger.Module;
import dagger.Provides;

@Module
public class FacebookModule {

    public FacebookModule() {
    }

    @Provides
    public FacebookFeature provideFacebookFeature() { return new FacebookFeatureImpl(); }
}
