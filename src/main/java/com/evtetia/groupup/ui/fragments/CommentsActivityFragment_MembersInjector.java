/*
 * Fills CommentsActivityFragment's injected fields for Dagger. injectMembers first runs the
 * MediaFragment injector for the inherited fields, then sets presenter and networkStatePresenter
 * from their providers. create is a static factory for the same constructor.
 */
package com.evtetia.groupup.ui.fragments;

import com.evtetia.groupup.presenters.CommentsPresenter;
import com.evtetia.groupup.presenters.NetworkStatePresenter;
import com.evtetia.groupup.ui.base.MediaFragment;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CommentsActivityFragment_MembersInjector implements MembersInjector<CommentsActivityFragment> {
  private final MembersInjector<MediaFragment> supertypeInjector;
  private final Provider<CommentsPresenter> presenterProvider;

  private final Provider<NetworkStatePresenter> networkStatePresenterProvider;

  /**
   * The null checks are asserts, so they run only when JVM assertions are enabled.
   */
  public CommentsActivityFragment_MembersInjector(MembersInjector<MediaFragment> supertypeInjector, Provider<CommentsPresenter> presenterProvider, Provider<NetworkStatePresenter> networkStatePresenterProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert presenterProvider != null;
    this.presenterProvider = presenterProvider;
    assert networkStatePresenterProvider != null;
    this.networkStatePresenterProvider = networkStatePresenterProvider;
  }

  @Override
  public void injectMembers(CommentsActivityFragment instance) {  
    // A null instance fails fast, before any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Inherited fields are injected before the fragment's own.
    supertypeInjector.injectMembers(instance);
    // get() is called on every injection; whether it returns a shared instance depends on the
    // provider's binding.
    instance.presenter = presenterProvider.get();
    instance.networkStatePresenter = networkStatePresenterProvider.get();
  }

  public static MembersInjector<CommentsActivityFragment> create(MembersInjector<MediaFragment> supertypeInjector, Provider<CommentsPresenter> presenterProvider, Provider<NetworkStatePresenter> networkStatePresenterProvider) {  
      return new CommentsActivityFragment_MembersInjector(supertypeInjector, presenterProvider, networkStatePresenterProvider);
  }
}
