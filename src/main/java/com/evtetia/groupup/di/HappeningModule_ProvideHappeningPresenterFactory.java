/*
 * Adapts HappeningModule.provideHappeningPresenter to Dagger's Factory interface. Each get() reads
 * the view provider, lets the module build a presenter, and returns it without caching. A null
 * from the module is rejected with NullPointerException.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.presenters.HappeningPresenter;
import com.evtetia.groupup.ui.views.HappeningView;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HappeningModule_ProvideHappeningPresenterFactory implements Factory<HappeningPresenter> {
  private final HappeningModule module;
  private final Provider<HappeningView> happeningViewProvider;
  
  public HappeningModule_ProvideHappeningPresenterFactory(HappeningModule module, Provider<HappeningView> happeningViewProvider) {  
    assert module != null;
    this.module = module;
    assert happeningViewProvider != null;
    this.happeningViewProvider = happeningViewProvider;
  }
  
  @Override 
  public HappeningPresenter get() {  
    // The module makes a new HappeningPresenterImpl on each call, so repeated get() calls never
    // share a presenter.
    HappeningPresenter provided = module.provideHappeningPresenter(happeningViewProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<HappeningPresenter> create(HappeningModule module, Provider<HappeningView> happeningViewProvider) {  
    return new HappeningModule_ProvideHappeningPresenterFactory(module, happeningViewProvider);
  }
}
