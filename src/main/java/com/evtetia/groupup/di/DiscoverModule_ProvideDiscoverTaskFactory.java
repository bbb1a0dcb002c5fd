/*
 * Turns DiscoverModule.provideDiscoverTask into a Factory. get() keeps no reference to what it
 * returns, so how long the task lives and who shares it are left to the module and to whoever
 * calls get().
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.tasks.DiscoverTask;

import dagger.internal.Factory;

/**
 * Hands out a DiscoverTask; the module makes a new one on every call.
 */
public final class DiscoverModule_ProvideDiscoverTaskFactory implements Factory<DiscoverTask> {
  private final DiscoverModule module;
  
  public DiscoverModule_ProvideDiscoverTaskFactory(DiscoverModule module) {  
    // Checked only when assertions are enabled; otherwise a null fails later in get().
    assert module != null;
    this.module = module;
  }
  
  @Override 
  public DiscoverTask get() {  
    DiscoverTask provided = module.provideDiscoverTask();
    // A null from the module is rejected here so the graph never hands one out.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static shortcut to the constructor.
   */
  public static Factory<DiscoverTask> create(DiscoverModule module) {  
    // Equivalent to the constructor; each call gives a separate factory.
    return new DiscoverModule_ProvideDiscoverTaskFactory(module);
  }
}
