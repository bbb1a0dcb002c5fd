/*
 * Turns DiscoverModule.provideDiscoverView into a Factory. The constructor keeps the module, and
 * each get() asks it again with no caching, so whether callers share one view is decided by the
 * module alone. create builds the same factory as the constructor.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.ui.views.DiscoverView;

import dagger.internal.Factory;

/**
 * Hands out the DiscoverView the module was built with.
 */
public final class DiscoverModule_ProvideDiscoverViewFactory implements Factory<DiscoverView> {
  private final DiscoverModule module;
  
  public DiscoverModule_ProvideDiscoverViewFactory(DiscoverModule module) {  
    // Checked only when assertions are enabled; otherwise a null fails later in get().
    assert module != null;
    this.module = module;
  }
  
  @Override 
  public DiscoverView get() {  
    DiscoverView provided = module.provideDiscoverView();
    // A null from the module is rejected here so the graph never hands one out.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static shortcut to the constructor.
   */
  public static Factory<DiscoverView> create(DiscoverModule module) {  
    return new DiscoverModule_ProvideDiscoverViewFactory(module);
  }
}
