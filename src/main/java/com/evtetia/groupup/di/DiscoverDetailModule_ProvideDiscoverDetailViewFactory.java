/*
 * Turns DiscoverDetailModule.provideDiscoverDetailView into a Factory. The constructor keeps the
 * module, and each get() asks it again with no caching, so whether callers share one view depends
 * only on the module. create builds the same factory as the constructor.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.ui.views.DiscoverDetailView;

import dagger.internal.Factory;

/**
 * Hands out the DiscoverDetailView the module was built with.
 */
public final class DiscoverDetailModule_ProvideDiscoverDetailViewFactory implements Factory<DiscoverDetailView> {
  private final DiscoverDetailModule module;
  
  public DiscoverDetailModule_ProvideDiscoverDetailViewFactory(DiscoverDetailModule module) {  
    // Checked only when assertions are enabled; otherwise a null fails later in get().
    assert module != null;
    this.module = module;
  }
  
  @Override 
  public DiscoverDetailView get() {  
    DiscoverDetailView provided = module.provideDiscoverDetailView();
    // A null from the module is rejected here so the graph never hands one out.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static shortcut to the constructor.
   */
  public static Factory<DiscoverDetailView> create(DiscoverDetailModule module) {  
    return new DiscoverDetailModule_ProvideDiscoverDetailViewFactory(module);
  }
}
