/*
 * Adapts DiscoverModule.provideDiscoverPresenter to Dagger's Factory interface. Each get() reads
 * the view and task providers, passes them to the module, and returns the new presenter without
 * caching it. A null from the module is turned into a NullPointerException.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.presenters.DiscoverPresenter;
import com.evtetia.groupup.tasks.DiscoverTask;
import com.evtetia.groupup.ui.views.DiscoverView;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DiscoverModule_ProvideDiscoverPresenterFactory implements Factory<DiscoverPresenter> {
  private final DiscoverModule module;
  private final Provider<DiscoverView> discoverViewProvider;
  private final Provider<DiscoverTask> taskProvider;
  
  /**
   * The asserts check the module and both providers only when assertions are enabled.
   */
  public DiscoverModule_ProvideDiscoverPresenterFactory(DiscoverModule module, Provider<DiscoverView> discoverViewProvider, Provider<DiscoverTask> taskProvider) {  
    assert module != null;
    this.module = module;
    assert discoverViewProvider != null;
    this.discoverViewProvider = discoverViewProvider;
    assert taskProvider != null;
    this.taskProvider = taskProvider;
  }
  
  @Override 
  public DiscoverPresenter get() {  
    // The task provider is called on every get(), so whether presenters share a task depends
    // entirely on that provider.
    DiscoverPresenter provided = module.provideDiscoverPresenter(discoverViewProvider.get(), taskProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<DiscoverPresenter> create(DiscoverModule module, Provider<DiscoverView> discoverViewProvider, Provider<DiscoverTask> taskProvider) {  
    return new DiscoverModule_ProvideDiscoverPresenterFactory(module, discoverViewProvider, taskProvider);
  }
}
