/*
 * Lets a component obtain a MainPresenter by calling get(). get() fetches the MainView from the
 * supplied provider, passes it to MainModule.provideMainPresenter and returns the presenter,
 * rejecting null with NullPointerException. DaggerMainComponent creates this factory with the
 * module's MainView factory, so the presenter's view comes from the same module.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.presenters.MainPresenter;
import com.evtetia.groupup.ui.views.MainView;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a MainPresenter from a provider of its view.
 */
public final class MainModule_ProvideMainPresenterFactory implements Factory<MainPresenter> {
  private final MainModule module;
  /**
   * In DaggerMainComponent this is the MainModule_ProvideMainViewFactory instance, so each get()
   * here also triggers module.provideMainView().
   */
  private final Provider<MainView> mainViewProvider;
  
  public MainModule_ProvideMainPresenterFactory(MainModule module, Provider<MainView> mainViewProvider) {  
    // Checked only when assertions are enabled; otherwise a null fails later in get().
    assert module != null;
    this.module = module;
    assert mainViewProvider != null;
    this.mainViewProvider = mainViewProvider;
  }
  
  @Override 
  public MainPresenter get() {  
    // The provider is queried on every get(), so each call passes a freshly fetched argument.
    MainPresenter provided = module.provideMainPresenter(mainViewProvider.get());
    // A null from the module is rejected here so the graph never hands one out.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static shortcut to the constructor.
   */
  public static Factory<MainPresenter> create(MainModule module, Provider<MainView> mainViewProvider) {  
    return new MainModule_ProvideMainPresenterFactory(module, mainViewProvider);
  }
}
