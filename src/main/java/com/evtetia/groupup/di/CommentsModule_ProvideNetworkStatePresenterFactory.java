/*
 * Builds a NetworkStatePresenter by passing the view from a Provider into
 * CommentsModule.provideNetworkStatePresenter. The module and the provider are both fixed at
 * construction. get() resolves the view first and then calls the module, so a failure in the view
 * provider surfaces from this get(). Nothing is cached, so two get() calls reach the module twice.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.presenters.NetworkStatePresenter;
import com.evtetia.groupup.ui.views.NetworkStateView;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a NetworkStatePresenter from a provider of its view.
 */
public final class CommentsModule_ProvideNetworkStatePresenterFactory implements Factory<NetworkStatePresenter> {
  private final CommentsModule module;
  private final Provider<NetworkStateView> viewProvider;
  
  public CommentsModule_ProvideNetworkStatePresenterFactory(CommentsModule module, Provider<NetworkStateView> viewProvider) {  
    // Checked only when assertions are enabled; otherwise a null fails later in get().
    assert module != null;
    this.module = module;
    // The view provider gets the same check; without assertions, a null provider fails at
    // viewProvider.get().
    assert viewProvider != null;
    this.viewProvider = viewProvider;
  }
  
  @Override 
  public NetworkStatePresenter get() {  
    // The provider is queried on every get(), so each call passes a freshly fetched argument.
    NetworkStatePresenter provided = module.provideNetworkStatePresenter(viewProvider.get());
    // A null from the module is rejected here so the graph never hands one out.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static shortcut to the constructor.
   */
  public static Factory<NetworkStatePresenter> create(CommentsModule module, Provider<NetworkStateView> viewProvider) {  
    return new CommentsModule_ProvideNetworkStatePresenterFactory(module, viewProvider);
  }
}
