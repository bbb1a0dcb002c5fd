/*
 * Produces a NetworkStatePresenter whenever get() is called. It asks viewProvider for a
 * NetworkStateView and passes it to NewBroadcastModule.provideNetworkStatePresenter. A null from
 * the module becomes NullPointerException instead of reaching the caller. The constructor only
 * stores its two arguments, so no module method runs until get().
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.presenters.NetworkStatePresenter;
import com.evtetia.groupup.ui.views.NetworkStateView;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a NetworkStatePresenter from a provider of its view.
 */
public final class NewBroadcastModule_ProvideNetworkStatePresenterFactory implements Factory<NetworkStatePresenter> {
  private final NewBroadcastModule module;
  /**
   * Any Provider<NetworkStateView> works here; its get() runs once for each presenter built,
   * before the module method is invoked.
   */
  private final Provider<NetworkStateView> viewProvider;
  
  public NewBroadcastModule_ProvideNetworkStatePresenterFactory(NewBroadcastModule module, Provider<NetworkStateView> viewProvider) {  
    // Checked only when assertions are enabled; otherwise a null fails later in get().
    assert module != null;
    this.module = module;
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
  public static Factory<NetworkStatePresenter> create(NewBroadcastModule module, Provider<NetworkStateView> viewProvider) {  
    return new NewBroadcastModule_ProvideNetworkStatePresenterFactory(module, viewProvider);
  }
}
