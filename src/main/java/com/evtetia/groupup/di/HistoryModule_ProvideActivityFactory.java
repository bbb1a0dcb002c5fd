/*
 * Wraps HistoryModule.provideActivity as a Factory of Activity, so it can be passed wherever a
 * Provider<Activity> is expected, such as the create methods of the ShareFeature factories.
 */
package com.evtetia.groupup.di;

import android.app.Activity;

import dagger.internal.Factory;

/**
 * Hands out the Activity behind the history view's context.
 */
public final class HistoryModule_ProvideActivityFactory implements Factory<Activity> {
  private final HistoryModule module;
  
  public HistoryModule_ProvideActivityFactory(HistoryModule module) {  
    // Checked only when assertions are enabled; otherwise a null fails later in get().
    assert module != null;
    this.module = module;
  }
  
  @Override 
  public Activity get() {  
    // There is no argument and no caching here: every get() asks the module again and returns a
    // non-null result as is.
    Activity provided = module.provideActivity();
    // A null from the module is rejected here so the graph never hands one out.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static shortcut to the constructor.
   */
  public static Factory<Activity> create(HistoryModule module) {  
    return new HistoryModule_ProvideActivityFactory(module);
  }
}
