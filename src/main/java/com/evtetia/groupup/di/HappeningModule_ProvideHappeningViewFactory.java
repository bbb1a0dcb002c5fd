/*
 * Turns HappeningModule.provideHappeningView into a Factory. The constructor keeps the module, and
 * each get() asks it again with no caching, so whether callers share one view depends on the
 * module alone. create builds the same factory as the constructor.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.ui.views.HappeningView;

import dagger.internal.Factory;

/**
 * Hands out the HappeningView the module was built with.
 */
public final class HappeningModule_ProvideHappeningViewFactory implements Factory<HappeningView> {
  private final HappeningModule module;
  
  public HappeningModule_ProvideHappeningViewFactory(HappeningModule module) {  
    // Checked only when assertions are enabled; otherwise a null fails later in get().
    assert module != null;
    this.module = module;
  }
  
  @Override 
  public HappeningView get() {  
    HappeningView provided = module.provideHappeningView();
    // A null from the module is rejected here so the graph never hands one out.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static shortcut to the constructor.
   */
  public static Factory<HappeningView> create(HappeningModule module) {  
    return new HappeningModule_ProvideHappeningViewFactory(module);
  }
}
