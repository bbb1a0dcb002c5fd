/*
 * Exposes HistoryModule.provideHistoryView through the Factory interface, so the view can be
 * requested from a component like any other dependency. get() takes no input, delegates to the
 * module each time and turns a null return into NullPointerException.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.ui.views.HistoryView;

import dagger.internal.Factory;

/**
 * Hands out the HistoryView the module was built with.
 */
public final class HistoryModule_ProvideHistoryViewFactory implements Factory<HistoryView> {
  /**
   * Held for the factory's whole life; get() calls it on every request, so this object adds no
   * caching of its own.
   */
  private final HistoryModule module;
  
  public HistoryModule_ProvideHistoryViewFactory(HistoryModule module) {  
    // Checked only when assertions are enabled; otherwise a null fails later in get().
    assert module != null;
    this.module = module;
  }
  
  @Override 
  public HistoryView get() {  
    HistoryView provided = module.provideHistoryView();
    // A null from the module is rejected here so the graph never hands one out.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static shortcut to the constructor.
   */
  public static Factory<HistoryView> create(HistoryModule module) {  
    return new HistoryModule_ProvideHistoryViewFactory(module);
  }
}
