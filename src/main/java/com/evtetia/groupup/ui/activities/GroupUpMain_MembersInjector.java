/*
 * Fills the injected fields of a GroupUpMain instance. injectMembers first lets the RxActivity
 * injector fill the inherited members, then sets presenter and notificationDrawerPresenter from
 * their providers. create is a static factory that takes the same three dependencies as the
 * constructor.
 */
package com.evtetia.groupup.ui.activities;

import com.evtetia.groupup.presenters.MainPresenter;
import com.evtetia.groupup.presenters.NotificationDrawerPresenter;
import com.evtetia.groupup.ui.base.RxActivity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GroupUpMain_MembersInjector implements MembersInjector<GroupUpMain> {
  private final MembersInjector<RxActivity> supertypeInjector;
  private final Provider<MainPresenter> presenterProvider;
  private final Provider<NotificationDrawerPresenter> notificationDrawerPresenterProvider;

  public GroupUpMain_MembersInjector(
      MembersInjector<RxActivity> supertypeInjector,
      Provider<MainPresenter> presenterProvider,
      Provider<NotificationDrawerPresenter> notificationDrawerPresenterProvider) {
    // Java assertions run only when enabled, so without them a null is stored unchecked.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert presenterProvider != null;
    this.presenterProvider = presenterProvider;
    assert notificationDrawerPresenterProvider != null;
    this.notificationDrawerPresenterProvider = notificationDrawerPresenterProvider;
  }

  @Override
  public void injectMembers(GroupUpMain instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype members are injected first, so the base class fields are set before the
    // subclass fields.
    supertypeInjector.injectMembers(instance);
    // get() is called on every injection, and what it returns depends on how the provider is
    // bound.
    instance.presenter = presenterProvider.get();
    instance.notificationDrawerPresenter = notificationDrawerPresenterProvider.get();
  }

  public static MembersInjector<GroupUpMain> create(
      MembersInjector<RxActivity> supertypeInjector,
      Provider<MainPresenter> presenterProvider,
      Provider<NotificationDrawerPresenter> notificationDrawerPresenterProvider) {
    return new GroupUpMain_MembersInjector(
        supertypeInjector, presenterProvider, notificationDrawerPresenterProvider);
  }
}
