/*
 * Adapts HistoryModule.provideHistoryPresenter to Dagger's Factory interface. Each get() reads the
 * view provider, lets the module build a presenter, and returns it uncached. A null from the
 * module is rejected with NullPointerException.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.presenters.HistoryPresenter;
import com.evtetia.groupup.ui.views.HistoryView;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HistoryModule_ProvideHistoryPresenterFactory implements Factory<HistoryPresenter> {
  private final HistoryModule module;
  private final Provider<HistoryView> historyViewProvider;
  
  public HistoryModule_ProvideHistoryPresenterFactory(HistoryModule module, Provider<HistoryView> historyViewProvider) {  
    assert module != null;
    this.module = module;
    assert historyViewProvider != null;
    this.historyViewProvider = historyViewProvider;
  }
  
  @Override 
  public HistoryPresenter get() {  
    // The module builds a new HistoryPresenterImpl on each call, so repeated get() calls never
    // share a presenter.
    HistoryPresenter provided = module.provideHistoryPresenter(historyViewProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<HistoryPresenter> create(HistoryModule module, Provider<HistoryView> historyViewProvider) {  
    return new HistoryModule_ProvideHistoryPresenterFactory(module, historyViewProvider);
  }
}
