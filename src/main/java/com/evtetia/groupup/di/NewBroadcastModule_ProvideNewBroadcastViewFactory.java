/*
 * Wraps NewBroadcastModule.provideNewBroadcastView as a Factory of NewBroadcastView so it can be
 * requested from a component. Construction only records the module. get() calls the module method
 * each time and returns its value, turning null into NullPointerException.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.ui.views.NewBroadcastView;

import dagger.internal.Factory;

/**
 * Hands out the NewBroadcastView the module was built with.
 */
public final class NewBroadcastModule_ProvideNewBroadcastViewFactory implements Factory<NewBroadcastView> {
  private final NewBroadcastModule module;
  
  public NewBroadcastModule_ProvideNewBroadcastViewFactory(NewBroadcastModule module) {  
    // Checked only when assertions are enabled; otherwise a null fails later in get().
    assert module != null;
    this.module = module;
  }
  
  @Override 
  public NewBroadcastView get() {  
    NewBroadcastView provided = module.provideNewBroadcastView();
    // A null from the module is rejected here so the graph never hands one out.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static shortcut to the constructor.
   */
  public static Factory<NewBroadcastView> create(NewBroadcastModule module) {  
    // The return type hides the concrete class, so callers depend only on
    // Factory<NewBroadcastView>.
    return new NewBroadcastModule_ProvideNewBroadcastViewFactory(module);
  }
}
