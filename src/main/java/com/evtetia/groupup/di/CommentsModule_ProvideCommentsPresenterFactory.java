/*
 * Adapts CommentsModule.provideCommentsPresenter to Dagger's Factory interface. Each get() pulls a
 * value from all four providers, hands them to the module and returns what it builds, so nothing
 * is cached here and repeated calls give new presenters. A null result from the module is rejected
 * with NullPointerException instead of being returned.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.presenters.CommentsPresenter;
import com.evtetia.groupup.ui.views.CommentsView;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CommentsModule_ProvideCommentsPresenterFactory implements Factory<CommentsPresenter> {
  private final CommentsModule module;
  private final Provider<Long> statusIdProvider;
  private final Provider<String> senderIdProvider;
  private final Provider<Boolean> isCurrentProvider;
  private final Provider<CommentsView> viewProvider;
  
  public CommentsModule_ProvideCommentsPresenterFactory(CommentsModule module, Provider<Long> statusIdProvider, Provider<String> senderIdProvider, Provider<Boolean> isCurrentProvider, Provider<CommentsView> viewProvider) {  
    // These asserts run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails later in get().
    assert module != null;
    this.module = module;
    assert statusIdProvider != null;
    this.statusIdProvider = statusIdProvider;
    assert senderIdProvider != null;
    this.senderIdProvider = senderIdProvider;
    assert isCurrentProvider != null;
    this.isCurrentProvider = isCurrentProvider;
    assert viewProvider != null;
    this.viewProvider = viewProvider;
  }
  
  @Override 
  public CommentsPresenter get() {  
    // The providers are read in argument order: status id, sender, current flag, view. The Long
    // and Boolean values are unboxed for the long and boolean parameters, so a null from either
    // provider throws NullPointerException here.
    CommentsPresenter provided = module.provideCommentsPresenter(statusIdProvider.get(), senderIdProvider.get(), isCurrentProvider.get(), viewProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<CommentsPresenter> create(CommentsModule module, Provider<Long> statusIdProvider, Provider<String> senderIdProvider, Provider<Boolean> isCurrentProvider, Provider<CommentsView> viewProvider) {  
    return new CommentsModule_ProvideCommentsPresenterFactory(module, statusIdProvider, senderIdProvider, isCurrentProvider, viewProvider);
  }
}
