/*
 * Turns CommentsModule's view provider method into a Factory. The constructor stores the module,
 * and every get() calls provideCommentsView again, with nothing cached here. So whether callers
 * share one view is decided by the module. create builds the factory the same way the constructor
 * does.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.ui.views.CommentsView;

import dagger.internal.Factory;

/**
 * Hands out the CommentsView the module was built with.
 */
public final class CommentsModule_ProvideCommentsViewFactory implements Factory<CommentsView> {
  private final CommentsModule module;
  
  public CommentsModule_ProvideCommentsViewFactory(CommentsModule module) {  
    // Checked only when assertions are enabled; otherwise a null fails later in get().
    assert module != null;
    this.module = module;
  }
  
  @Override 
  public CommentsView get() {  
    CommentsView provided = module.provideCommentsView();
    // A null from the module is rejected here so the graph never hands one out.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static shortcut to the constructor.
   */
  public static Factory<CommentsView> create(CommentsModule module) {  
    return new CommentsModule_ProvideCommentsViewFactory(module);
  }
}
