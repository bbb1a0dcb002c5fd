/*
 * Injects a NewBroadcastFragment's five fields. The constructor stores a MediaFragment supertype
 * injector and five providers. injectMembers checks the target, lets the supertype injector fill
 * inherited members, then takes one value from each provider in turn for presenter,
 * networkStatePresenter, shareFeature, twitterFeature and facebookFeature. The create method
 * passes all six arguments to the constructor in the same order.
 */
package com.evtetia.groupup.ui.fragments;

import com.evtetia.groupup.features.FacebookFeature;
import com.evtetia.groupup.features.ShareFeature;
import com.evtetia.groupup.features.TwitterFeature;
import com.evtetia.groupup.presenters.NetworkStatePresenter;
import com.evtetia.groupup.presenters.NewBroadcastPresenter;
import com.evtetia.groupup.ui.base.MediaFragment;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NewBroadcastFragment_MembersInjector implements MembersInjector<NewBroadcastFragment> {
  private final MembersInjector<MediaFragment> supertypeInjector;
  private final Provider<NewBroadcastPresenter> presenterProvider;
  private final Provider<NetworkStatePresenter> networkStatePresenterProvider;
  private final Provider<ShareFeature> shareFeatureProvider;
  private final Provider<TwitterFeature> twitterFeatureProvider;
  private final Provider<FacebookFeature> facebookFeatureProvider;

  public NewBroadcastFragment_MembersInjector(
      MembersInjector<MediaFragment> supertypeInjector,
      Provider<NewBroadcastPresenter> presenterProvider,
      Provider<NetworkStatePresenter> networkStatePresenterProvider,
      Provider<ShareFeature> shareFeatureProvider,
      Provider<TwitterFeature> twitterFeatureProvider,
      Provider<FacebookFeature> facebookFeatureProvider) {
    // Each null check is a Java assert, which only runs when assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert presenterProvider != null;
    this.presenterProvider = presenterProvider;
    assert networkStatePresenterProvider != null;
    this.networkStatePresenterProvider = networkStatePresenterProvider;
    assert shareFeatureProvider != null;
    this.shareFeatureProvider = shareFeatureProvider;
    assert twitterFeatureProvider != null;
    this.twitterFeatureProvider = twitterFeatureProvider;
    assert facebookFeatureProvider != null;
    this.facebookFeatureProvider = facebookFeatureProvider;
  }

  @Override
  public void injectMembers(NewBroadcastFragment instance) {
    // Failing fast on a null target keeps a null away from the supertype injector and from the
    // field writes below.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Inherited members are set first; each of the five assignments that follow takes its own
    // get() result, and whether that value is shared across fragments depends on how each provider
    // is scoped.
    supertypeInjector.injectMembers(instance);
    instance.presenter = presenterProvider.get();
    instance.networkStatePresenter = networkStatePresenterProvider.get();
    instance.shareFeature = shareFeatureProvider.get();
    instance.twitterFeature = twitterFeatureProvider.get();
    instance.facebookFeature = facebookFeatureProvider.get();
  }

  /**
   * Forwards its six arguments to the constructor unchanged and in the same order.
   */
  public static MembersInjector<NewBroadcastFragment> create(
      MembersInjector<MediaFragment> supertypeInjector,
      Provider<NewBroadcastPresenter> presenterProvider,
      Provider<NetworkStatePresenter> networkStatePresenterProvider,
      Provider<ShareFeature> shareFeatureProvider,
      Provider<TwitterFeature> twitterFeatureProvider,
      Provider<FacebookFeature> facebookFeatureProvider) {  
      return new NewBroadcastFragment_MembersInjector(supertypeInjector, presenterProvider, networkStatePresenterProvider, shareFeatureProvider, twitterFeatureProvider, facebookFeatureProvider);
  }
}
