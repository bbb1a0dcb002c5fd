/*
 * Signals whether contacts loaded; the no-argument constructor means loaded, and the other takes
 * the flag explicitly.
 */
package com.evtetia.groupup.events;

public class ContactsLoadedEvent {
  private boolean isLoaded;

  public ContactsLoadedEvent() {
    this.isLoaded = true;
  }

  public ContactsLoadedEvent(boolean loaded) {
    this.isLoaded = loaded;
  }

  public boolean isLoaded() {
    return isLoaded;
  }
}
