/*
 * Builds a NotificationDrawerPresenter on demand. get() pulls the drawer view from viewProvider,
 * passes it to MainModule.provideNotificationPresenter and returns the presenter, or throws
 * NullPointerException if the module gave null. DaggerMainComponent wires viewProvider to the
 * drawer view factory and hands this factory to GroupUpMain's members injector.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.presenters.NotificationDrawerPresenter;
import com.evtetia.groupup.ui.views.NotificationDrawerView;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a NotificationDrawerPresenter from a provider of the drawer view.
 */
public final class MainModule_ProvideNotificationPresenterFactory implements Factory<NotificationDrawerPresenter> {
  private final MainModule module;
  /**
   * Queried only inside get(); in DaggerMainComponent it is the NotificationDrawerView factory
   * built from the same module.
   */
  private final Provider<NotificationDrawerView> viewProvider;
  
  public MainModule_ProvideNotificationPresenterFactory(MainModule module, Provider<NotificationDrawerView> viewProvider) {  
    // Checked only when assertions are enabled; otherwise a null fails later in get().
    assert module != null;
    this.module = module;
    assert viewProvider != null;
    this.viewProvider = viewProvider;
  }
  
  @Override 
  public NotificationDrawerPresenter get() {  
    // The provider is queried on every get(), so each call passes a freshly fetched argument.
    NotificationDrawerPresenter provided = module.provideNotificationPresenter(viewProvider.get());
    // A null from the module is rejected here so the graph never hands one out.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static shortcut to the constructor.
   */
  public static Factory<NotificationDrawerPresenter> create(MainModule module, Provider<NotificationDrawerView> viewProvider) {  
    return new MainModule_ProvideNotificationPresenterFactory(module, viewProvider);
  }
}
