/*
 * Adapts DiscoverDetailModule.provideDiscoverDetailPresenter to Dagger's Factory interface. Each
 * get() reads the view and status id providers, calls the module, and returns its presenter
 * without caching it. A null from the module becomes a NullPointerException.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.presenters.DiscoverDetailPresenter;
import com.evtetia.groupup.ui.views.DiscoverDetailView;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DiscoverDetailModule_ProvideDiscoverDetailPresenterFactory implements Factory<DiscoverDetailPresenter> {
  private final DiscoverDetailModule module;
  private final Provider<DiscoverDetailView> detailViewProvider;
  private final Provider<Long> statusIdProvider;
  
  public DiscoverDetailModule_ProvideDiscoverDetailPresenterFactory(DiscoverDetailModule module, Provider<DiscoverDetailView> detailViewProvider, Provider<Long> statusIdProvider) {  
    // Active only with assertions enabled; without them, null arguments are accepted here and fail
    // on the first get().
    assert module != null;
    this.module = module;
    assert detailViewProvider != null;
    this.detailViewProvider = detailViewProvider;
    assert statusIdProvider != null;
    this.statusIdProvider = statusIdProvider;
  }
  
  @Override 
  public DiscoverDetailPresenter get() {  
    // The view is read before the status id, and the Long is unboxed for the module's long
    // parameter, so a null id throws NullPointerException at this call.
    DiscoverDetailPresenter provided = module.provideDiscoverDetailPresenter(detailViewProvider.get(), statusIdProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<DiscoverDetailPresenter> create(DiscoverDetailModule module, Provider<DiscoverDetailView> detailViewProvider, Provider<Long> statusIdProvider) {  
    return new DiscoverDetailModule_ProvideDiscoverDetailPresenterFactory(module, detailViewProvider, statusIdProvider);
  }
}
