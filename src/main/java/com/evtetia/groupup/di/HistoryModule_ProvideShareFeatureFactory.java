/*
 * Turns HistoryModule.provideShareFeature, which needs an Activity, into a no-argument Factory of
 * ShareFeature. The constructor stores the module and the Activity provider. get() resolves the
 * Activity, hands it to the module and returns the feature, failing with NullPointerException on a
 * null result. It has the same shape as the Happening and Share variants and differs only in the
 * module type.
 */
package com.evtetia.groupup.di;

import android.app.Activity;

import com.evtetia.groupup.features.ShareFeature;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a ShareFeature from a provider of the hosting Activity.
 */
public final class HistoryModule_ProvideShareFeatureFactory implements Factory<ShareFeature> {
  private final HistoryModule module;
  /**
   * Resolved only inside get(), so an Activity does not need to exist yet when the factory is
   * constructed.
   */
  private final Provider<Activity> activityProvider;
  
  public HistoryModule_ProvideShareFeatureFactory(HistoryModule module, Provider<Activity> activityProvider) {  
    // Checked only when assertions are enabled; otherwise a null fails later in get().
    assert module != null;
    this.module = module;
    assert activityProvider != null;
    this.activityProvider = activityProvider;
  }
  
  @Override 
  public ShareFeature get() {  
    // The provider is queried on every get(), so each call passes a freshly fetched argument.
    ShareFeature provided = module.provideShareFeature(activityProvider.get());
    // A null from the module is rejected here so the graph never hands one out.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static shortcut to the constructor.
   */
  public static Factory<ShareFeature> create(HistoryModule module, Provider<Activity> activityProvider) {  
    return new HistoryModule_ProvideShareFeatureFactory(module, activityProvider);
  }
}
