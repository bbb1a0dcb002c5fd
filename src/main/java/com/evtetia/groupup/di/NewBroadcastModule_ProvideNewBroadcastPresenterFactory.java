/*
 * Adapts NewBroadcastModule.provideNewBroadcastPresenter to Dagger's Factory interface. Each get()
 * reads the view provider, has the module build a presenter, and returns it without caching. A
 * null from the module is rejected with NullPointerException.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.presenters.NewBroadcastPresenter;
import com.evtetia.groupup.ui.views.NewBroadcastView;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NewBroadcastModule_ProvideNewBroadcastPresenterFactory implements Factory<NewBroadcastPresenter> {
  private final NewBroadcastModule module;
  private final Provider<NewBroadcastView> newBroadcastViewProvider;
  
  public NewBroadcastModule_ProvideNewBroadcastPresenterFactory(NewBroadcastModule module, Provider<NewBroadcastView> newBroadcastViewProvider) {  
    // The asserts guard against null arguments only when the JVM runs with assertions enabled.
    assert module != null;
    this.module = module;
    assert newBroadcastViewProvider != null;
    this.newBroadcastViewProvider = newBroadcastViewProvider;
  }
  
  @Override 
  public NewBroadcastPresenter get() {  
    // The module creates a new NewBroadcastPresenterImpl each time, so every get() yields a
    // separate presenter.
    NewBroadcastPresenter provided = module.provideNewBroadcastPresenter(newBroadcastViewProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<NewBroadcastPresenter> create(NewBroadcastModule module, Provider<NewBroadcastView> newBroadcastViewProvider) {  
    return new NewBroadcastModule_ProvideNewBroadcastPresenterFactory(module, newBroadcastViewProvider);
  }
}
