/*
 * Turns CommentsModule.provideSenderId into a Factory<String>, calling the module on every get()
 * with no caching. An empty string passes the null check and is returned unchanged; only null is
 * refused.
 */
package com.evtetia.groupup.di;

import dagger.internal.Factory;

/**
 * Hands out the sender id the module was built with.
 */
public final class CommentsModule_ProvideSenderIdFactory implements Factory<String> {
  private final CommentsModule module;
  
  public CommentsModule_ProvideSenderIdFactory(CommentsModule module) {  
    // Checked only when assertions are enabled; otherwise a null fails later in get().
    assert module != null;
    this.module = module;
  }
  
  @Override 
  public String get() {  
    String provided = module.provideSenderId();
    // A null from the module is rejected here so the graph never hands one out.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static shortcut to the constructor.
   */
  public static Factory<String> create(CommentsModule module) {  
    // Equivalent to the constructor; each call makes a separate factory over the given module.
    return new CommentsModule_ProvideSenderIdFactory(module);
  }
}
