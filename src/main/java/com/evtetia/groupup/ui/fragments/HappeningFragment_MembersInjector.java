/*
 * Fills a HappeningFragment's injected fields. The constructor keeps one MembersInjector for the
 * MediaFragment supertype and a Provider for each field. injectMembers first lets the supertype
 * injector fill the inherited fields, then sets happeningPresenter and shareFeature from their
 * providers.
 */
package com.evtetia.groupup.ui.fragments;

import com.evtetia.groupup.features.ShareFeature;
import com.evtetia.groupup.presenters.HappeningPresenter;
import com.evtetia.groupup.ui.base.MediaFragment;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class HappeningFragment_MembersInjector implements MembersInjector<HappeningFragment> {
  private final MembersInjector<MediaFragment> supertypeInjector;
  private final Provider<HappeningPresenter> happeningPresenterProvider;
  private final Provider<ShareFeature> shareFeatureProvider;

  public HappeningFragment_MembersInjector(
      MembersInjector<MediaFragment> supertypeInjector,
      Provider<HappeningPresenter> happeningPresenterProvider,
      Provider<ShareFeature> shareFeatureProvider) {
    // These null checks are Java asserts, so they only run when assertions are enabled; otherwise
    // a null argument is stored as is.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert happeningPresenterProvider != null;
    this.happeningPresenterProvider = happeningPresenterProvider;
    assert shareFeatureProvider != null;
    this.shareFeatureProvider = shareFeatureProvider;
  }

  @Override
  public void injectMembers(HappeningFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype runs first, so inherited members are set before this class's own; each
    // provider's get() is called once per injectMembers call.
    supertypeInjector.injectMembers(instance);
    instance.happeningPresenter = happeningPresenterProvider.get();
    instance.shareFeature = shareFeatureProvider.get();
  }

  public static MembersInjector<HappeningFragment> create(
      MembersInjector<MediaFragment> supertypeInjector,
      Provider<HappeningPresenter> happeningPresenterProvider,
      Provider<ShareFeature> shareFeatureProvider) {  
      return new HappeningFragment_MembersInjector(supertypeInjector, happeningPresenterProvider, shareFeatureProvider);
  }
}
