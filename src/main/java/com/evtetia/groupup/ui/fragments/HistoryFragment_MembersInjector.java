/*
 * Injects a HistoryFragment the same way: inherited MediaFragment members go through the supertype
 * injector, then the presenter and shareFeature fields are filled from the two providers.
 */
package com.evtetia.groupup.ui.fragments;

import com.evtetia.groupup.features.ShareFeature;
import com.evtetia.groupup.presenters.HistoryPresenter;
import com.evtetia.groupup.ui.base.MediaFragment;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class HistoryFragment_MembersInjector implements MembersInjector<HistoryFragment> {
  private final MembersInjector<MediaFragment> supertypeInjector;
  private final Provider<HistoryPresenter> presenterProvider;
  private final Provider<ShareFeature> shareFeatureProvider;

  public HistoryFragment_MembersInjector(
      MembersInjector<MediaFragment> supertypeInjector,
      Provider<HistoryPresenter> presenterProvider,
      Provider<ShareFeature> shareFeatureProvider) {
    // Assert statements only check for null when assertions are enabled, so otherwise these fields
    // can hold a null provider.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert presenterProvider != null;
    this.presenterProvider = presenterProvider;
    assert shareFeatureProvider != null;
    this.shareFeatureProvider = shareFeatureProvider;
  }

  @Override
  public void injectMembers(HistoryFragment instance) {
    // A null fragment is rejected with a NullPointerException before any provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.presenter = presenterProvider.get();
    instance.shareFeature = shareFeatureProvider.get();
  }

  /**
   * A static factory that only forwards its three arguments to the constructor.
   */
  public static MembersInjector<HistoryFragment> create(
      MembersInjector<MediaFragment> supertypeInjector,
      Provider<HistoryPresenter> presenterProvider,
      Provider<ShareFeature> shareFeatureProvider) {  
      return new HistoryFragment_MembersInjector(supertypeInjector, presenterProvider, shareFeatureProvider);
  }
}
