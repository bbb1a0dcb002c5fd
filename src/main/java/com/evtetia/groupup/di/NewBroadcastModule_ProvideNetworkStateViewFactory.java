/*
 * Exposes NewBroadcastModule.provideNetworkStateView through the Factory interface, so a
 * Provider<NetworkStateView>, such as the one
 * NewBroadcastModule_ProvideNetworkStatePresenterFactory.create accepts, can be backed by the
 * module.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.ui.views.NetworkStateView;

import dagger.internal.Factory;

/**
 * Hands out the new-broadcast view in its role as the NetworkStateView.
 */
public final class NewBroadcastModule_ProvideNetworkStateViewFactory implements Factory<NetworkStateView> {
  /**
   * Fixed at construction and never replaced.
   */
  private final NewBroadcastModule module;
  
  public NewBroadcastModule_ProvideNetworkStateViewFactory(NewBroadcastModule module) {  
    // Checked only when assertions are enabled; otherwise a null fails later in get().
    assert module != null;
    this.module = module;
  }
  
  @Override 
  public NetworkStateView get() {  
    // Delegates to the module on every call, so whether the same view object comes back each time
    // depends on the module.
    NetworkStateView provided = module.provideNetworkStateView();
    // A null from the module is rejected here so the graph never hands one out.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static shortcut to the constructor.
   */
  public static Factory<NetworkStateView> create(NewBroadcastModule module) {  
    return new NewBroadcastModule_ProvideNetworkStateViewFactory(module);
  }
}
