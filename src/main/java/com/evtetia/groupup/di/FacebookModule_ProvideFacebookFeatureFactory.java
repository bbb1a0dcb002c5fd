/*
 * Turns FacebookModule.provideFacebookFeature into a Factory. The constructor stores the module,
 * and get() calls it on every request without keeping the result, so how long a feature lives is
 * left to the module and to whoever calls get(). create builds the same factory as the
 * constructor.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.features.FacebookFeature;

import dagger.internal.Factory;

/**
 * Hands out a FacebookFeature; the module makes a new one on every call.
 */
public final class FacebookModule_ProvideFacebookFeatureFactory implements Factory<FacebookFeature> {
  private final FacebookModule module;
  
  public FacebookModule_ProvideFacebookFeatureFactory(FacebookModule module) {  
    // Checked only when assertions are enabled; otherwise a null fails later in get().
    assert module != null;
    this.module = module;
  }
  
  @Override 
  public FacebookFeature get() {  
    FacebookFeature provided = module.provideFacebookFeature();
    // A null from the module is rejected here so the graph never hands one out.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static shortcut to the constructor.
   */
  public static Factory<FacebookFeature> create(FacebookModule module) {  
    return new FacebookModule_ProvideFacebookFeatureFactory(module);
  }
}
