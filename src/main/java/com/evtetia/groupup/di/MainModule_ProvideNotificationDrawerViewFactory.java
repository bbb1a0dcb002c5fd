/*
 * Exposes MainModule.provideNotificationDrawerView as a Factory of NotificationDrawerView. In
 * DaggerMainComponent its only consumer is the notification presenter factory, which calls get()
 * once for each presenter it builds.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.ui.views.NotificationDrawerView;

import dagger.internal.Factory;

/**
 * Hands out the module's MainView in its role as the notification drawer view.
 */
public final class MainModule_ProvideNotificationDrawerViewFactory implements Factory<NotificationDrawerView> {
  /**
   * DaggerMainComponent passes this the same MainModule instance that it gives to every other
   * MainModule factory.
   */
  private final MainModule module;
  
  public MainModule_ProvideNotificationDrawerViewFactory(MainModule module) {  
    // Checked only when assertions are enabled; otherwise a null fails later in get().
    assert module != null;
    this.module = module;
  }
  
  @Override 
  public NotificationDrawerView get() {  
    NotificationDrawerView provided = module.provideNotificationDrawerView();
    // A null from the module is rejected here so the graph never hands one out.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static shortcut to the constructor.
   */
  public static Factory<NotificationDrawerView> create(MainModule module) {  
    return new MainModule_ProvideNotificationDrawerViewFactory(module);
  }
}
