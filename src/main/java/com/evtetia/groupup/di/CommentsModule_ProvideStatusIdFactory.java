/*
 * Turns CommentsModule.provideStatusId into a Factory<Long>. Each get() calls the module again and
 * returns the Long once it passes the null check. Any number, including 0 or a negative id, passes
 * unchanged.
 */
package com.evtetia.groupup.di;

import dagger.internal.Factory;

/**
 * Hands out the module's status id, boxed as a Long.
 */
public final class CommentsModule_ProvideStatusIdFactory implements Factory<Long> {
  private final CommentsModule module;
  
  public CommentsModule_ProvideStatusIdFactory(CommentsModule module) {  
    // Checked only when assertions are enabled; otherwise a null fails later in get().
    assert module != null;
    this.module = module;
  }
  
  @Override 
  public Long get() {  
    // The module returns a primitive, boxed here for the Provider.
    Long provided = module.provideStatusId();
    // A null from the module is rejected here so the graph never hands one out.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static shortcut to the constructor.
   */
  public static Factory<Long> create(CommentsModule module) {  
    // Equivalent to the constructor; each call gives a new factory over the given module.
    return new CommentsModule_ProvideStatusIdFactory(module);
  }
}
