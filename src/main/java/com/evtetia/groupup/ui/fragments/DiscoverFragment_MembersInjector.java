/*
 * Fills a DiscoverFragment's injected fields in a fixed order. The RxFragment part goes through
 * the supertype injector, then the presenter field is set from its Provider. One injector instance
 * can inject many fragments, and each injectMembers call asks the Provider again. create is a
 * static factory that only wraps the constructor.
 */
package com.evtetia.groupup.ui.fragments;

import com.evtetia.groupup.presenters.DiscoverPresenter;
import com.evtetia.groupup.ui.base.RxFragment;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger members injector: the RxFragment base is injected first, then presenter is assigned.
 */
public final class DiscoverFragment_MembersInjector implements MembersInjector<DiscoverFragment> {
  private final MembersInjector<RxFragment> supertypeInjector;
  private final Provider<DiscoverPresenter> presenterProvider;

  public DiscoverFragment_MembersInjector(MembersInjector<RxFragment> supertypeInjector, Provider<DiscoverPresenter> presenterProvider) {  
    // Null checks happen only with assertions enabled; otherwise a null fails later inside
    // injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert presenterProvider != null;
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(DiscoverFragment instance) {  
    // A null instance is rejected before any part of the injection starts, so no half-injected
    // state is left.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The parent class is injected before this fragment's own field.
    supertypeInjector.injectMembers(instance);
    // Called once per injection; whether the presenter is shared depends on the Provider's scope.
    instance.presenter = presenterProvider.get();
  }

  /**
   * Same checks as the constructor, since it simply calls it.
   */
  public static MembersInjector<DiscoverFragment> create(MembersInjector<RxFragment> supertypeInjector, Provider<DiscoverPresenter> presenterProvider) {  
      return new DiscoverFragment_MembersInjector(supertypeInjector, presenterProvider);
  }
}
