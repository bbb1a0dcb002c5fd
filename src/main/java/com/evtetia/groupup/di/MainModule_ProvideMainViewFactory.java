/*
 * Exposes MainModule.provideMainView as a Factory of MainView. DaggerMainComponent uses one
 * instance both for getMainView() and as the view source of the main presenter factory, so both
 * reach the module through here.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.ui.views.MainView;

import dagger.internal.Factory;

/**
 * Hands out the MainView the module was built with.
 */
public final class MainModule_ProvideMainViewFactory implements Factory<MainView> {
  private final MainModule module;
  
  public MainModule_ProvideMainViewFactory(MainModule module) {  
    // Checked only when assertions are enabled; otherwise a null fails later in get().
    assert module != null;
    this.module = module;
  }
  
  @Override 
  public MainView get() {  
    // There is no caching: each get() asks the module again.
    MainView provided = module.provideMainView();
    // A null from the module is rejected here so the graph never hands one out.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static shortcut to the constructor.
   */
  public static Factory<MainView> create(MainModule module) {  
    return new MainModule_ProvideMainViewFactory(module);
  }
}
