/*
 * Turns DiscoverDetailModule.provideIsCurrent into a Factory<Boolean>. Each get() calls the module
 * again instead of caching, so if the module's value changes, the next get() sees the new value.
 */
package com.evtetia.groupup.di;

import dagger.internal.Factory;

/**
 * Hands out the module's isCurrent flag, boxed as a Boolean.
 */
public final class DiscoverDetailModule_ProvideIsCurrentFactory implements Factory<Boolean> {
  private final DiscoverDetailModule module;
  
  public DiscoverDetailModule_ProvideIsCurrentFactory(DiscoverDetailModule module) {  
    // Checked only when assertions are enabled; otherwise a null fails later in get().
    assert module != null;
    this.module = module;
  }
  
  @Override 
  public Boolean get() {  
    // The module returns a primitive, boxed here for the Provider.
    Boolean provided = module.provideIsCurrent();
    // A null from the module is rejected here so the graph never hands one out.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static shortcut to the constructor.
   */
  public static Factory<Boolean> create(DiscoverDetailModule module) {  
    // Equivalent to the constructor; no instance is shared between calls.
    return new DiscoverDetailModule_ProvideIsCurrentFactory(module);
  }
}
