/*
 * Fills DiscoverDetailActivityFragment's injected fields for Dagger. It runs the RxFragment
 * injector for the inherited fields, then sets detailPresenter from its provider. create builds
 * the same injector as the constructor.
 */
package com.evtetia.groupup.ui.fragments;

import com.evtetia.groupup.presenters.DiscoverDetailPresenter;
import com.evtetia.groupup.ui.base.RxFragment;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DiscoverDetailActivityFragment_MembersInjector implements MembersInjector<DiscoverDetailActivityFragment> {
  private final MembersInjector<RxFragment> supertypeInjector;
  private final Provider<DiscoverDetailPresenter> detailPresenterProvider;

  /**
   * The null checks are asserts, so they take effect only when JVM assertions are enabled.
   */
  public DiscoverDetailActivityFragment_MembersInjector(MembersInjector<RxFragment> supertypeInjector, Provider<DiscoverDetailPresenter> detailPresenterProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert detailPresenterProvider != null;
    this.detailPresenterProvider = detailPresenterProvider;
  }

  @Override
  public void injectMembers(DiscoverDetailActivityFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype runs first, so RxFragment's fields are set before detailPresenter.
    supertypeInjector.injectMembers(instance);
    // A value is fetched from the provider on each injection.
    instance.detailPresenter = detailPresenterProvider.get();
  }

  public static MembersInjector<DiscoverDetailActivityFragment> create(MembersInjector<RxFragment> supertypeInjector, Provider<DiscoverDetailPresenter> detailPresenterProvider) {  
      return new DiscoverDetailActivityFragment_MembersInjector(supertypeInjector, detailPresenterProvider);
  }
}
