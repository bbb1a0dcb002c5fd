/*
 * Declares an activity-scoped component that exposes a history screen's view and presenter plus a
 * share feature, and injects them into a HistoryFragment.
 */
package com.evtetia.groupup.di.components;

import com.evtetia.groupup.di.scopes.ActivityScope;
import com.evtetia.groupup.features.ShareFeature;
import com.evtetia.groupup.presenters.HistoryPresenter;
import com.evtetia.groupup.ui.fragments.HistoryFragment;
import com.evtetia.groupup.ui.views.HistoryView;

@ActivityScope
public interface HistoryComponent {

   HistoryView getHistoryView();

   HistoryPresenter getHistoryPresenter();

   ShareFeature getShareFeature();

   void inject(HistoryFragment historyFragment);
}
