/*
 * Declares an activity-scoped component for a discover detail screen. Alongside the view and
 * presenter, it exposes a status id, a sender id and a current flag, and it injects a
 * DiscoverDetailActivityFragment.
 */
package com.evtetia.groupup.di.components;

import com.evtetia.groupup.di.scopes.ActivityScope;
import com.evtetia.groupup.presenters.DiscoverDetailPresenter;
import com.evtetia.groupup.ui.fragments.DiscoverDetailActivityFragment;
import com.evtetia.groupup.ui.views.DiscoverDetailView;

@ActivityScope
public interface DiscoverDetailComponent {
   long getStatusId();

   String getSenderId();

   boolean isCurrent();

   DiscoverDetailView getDiscoverDetailView();

   DiscoverDetailPresenter getDiscoverDetailPresenter();

   void inject(DiscoverDetailActivityFragment DiscoverDetailActivityFragment);
}
