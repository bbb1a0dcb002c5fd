/*
 * Turns CommentsModule.provideNetworkStateView into a Factory. The constructor keeps the module,
 * and each get() asks it again, returning whatever object the module gives for the
 * NetworkStateView type at that moment. Its type matches the viewProvider argument of the
 * presenter factory in this package.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.ui.views.NetworkStateView;

import dagger.internal.Factory;

/**
 * Hands out the comments view in its role as the NetworkStateView.
 */
public final class CommentsModule_ProvideNetworkStateViewFactory implements Factory<NetworkStateView> {
  private final CommentsModule module;
  
  public CommentsModule_ProvideNetworkStateViewFactory(CommentsModule module) {  
    // Checked only when assertions are enabled; otherwise a null fails later in get().
    assert module != null;
    this.module = module;
  }
  
  @Override 
  public NetworkStateView get() {  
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
  public static Factory<NetworkStateView> create(CommentsModule module) {  
    return new CommentsModule_ProvideNetworkStateViewFactory(module);
  }
}
