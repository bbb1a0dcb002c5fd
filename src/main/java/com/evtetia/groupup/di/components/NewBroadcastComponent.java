/*
 * Declares the activity-scoped contract that DaggerNewBroadcastComponent implements. It has
 * getters for the new-broadcast and network-state views and presenters, and for the share, Twitter
 * and Facebook features, plus member injection for a NewBroadcastFragment.
 */
package com.evtetia.groupup.di.components;

import com.evtetia.groupup.di.scopes.ActivityScope;
import com.evtetia.groupup.features.FacebookFeature;
import com.evtetia.groupup.features.ShareFeature;
import com.evtetia.groupup.features.TwitterFeature;
import com.evtetia.groupup.presenters.NetworkStatePresenter;
import com.evtetia.groupup.presenters.NewBroadcastPresenter;
import com.evtetia.groupup.ui.fragments.NewBroadcastFragment;
import com.evtetia.groupup.ui.views.NetworkStateView;
import com.evtetia.groupup.ui.views.NewBroadcastView;

@ActivityScope
public interface NewBroadcastComponent {

  NewBroadcastView getNewBroadcastView();

  NetworkStateView getNetworkStateView();

  NewBroadcastPresenter getNewBroadcastPresenter();

  NetworkStatePresenter getNetworkStatePresenter();

  ShareFeature getShareFeature();

  TwitterFeature getTwitterFeature();

  FacebookFeature getFacebookFeature();

  /**
   * Fills the fragment's injected members; call it before the fragment reads them.
   */
  void inject(NewBroadcastFragment newBroadcastFragment);
}
