/*
 * Exposes TwitterModule.provideTwitterFeature as a Factory of TwitterFeature for component wiring.
 * Nothing is passed in: get() simply calls the module, returns what it gives and throws
 * NullPointerException on null.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.features.TwitterFeature;

import dagger.internal.Factory;

/**
 * Hands out a TwitterFeature; the module makes a new one on every call.
 */
public final class TwitterModule_ProvideTwitterFeatureFactory implements Factory<TwitterFeature> {
  /**
   * This is the only state. Since get() holds no cache, any reuse of a TwitterFeature must come
   * from the module or the caller.
   */
  private final TwitterModule module;
  
  public TwitterModule_ProvideTwitterFeatureFactory(TwitterModule module) {  
    // Checked only when assertions are enabled; otherwise a null fails later in get().
    assert module != null;
    this.module = module;
  }
  
  @Override 
  public TwitterFeature get() {  
    TwitterFeature provided = module.provideTwitterFeature();
    // A null from the module is rejected here so the graph never hands one out.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static shortcut to the constructor.
   */
  public static Factory<TwitterFeature> create(TwitterModule module) {  
    return new TwitterModule_ProvideTwitterFeatureFactory(module);
  }
}
