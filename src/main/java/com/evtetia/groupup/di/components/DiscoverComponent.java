/*
 * Declares a component that supplies a discover screen's view, presenter and task, and injects a
 * DiscoverFragment.
 */
package com.evtetia.groupup.di.components;

import com.evtetia.groupup.presenters.DiscoverPresenter;
import com.evtetia.groupup.tasks.DiscoverTask;
import com.evtetia.groupup.ui.fragments.DiscoverFragment;
import com.evtetia.groupup.ui.views.DiscoverView;

public interface DiscoverComponent {

   DiscoverView getDiscoverView();

   DiscoverPresenter getDiscoverPresenter();

   DiscoverTask getDiscoverTask();

   void inject(DiscoverFragment discoverFragment);
}
