/*
 * Declares an activity-scoped component that exposes a happening screen's view and presenter plus
 * a share feature, and injects them into a HappeningFragment.
 */
package com.evtetia.groupup.di.components;

import com.evtetia.groupup.di.scopes.ActivityScope;
import com.evtetia.groupup.features.ShareFeature;
import com.evtetia.groupup.presenters.HappeningPresenter;
import com.evtetia.groupup.ui.fragments.HappeningFragment;
import com.evtetia.groupup.ui.views.HappeningView;

@ActivityScope
public interface HappeningComponent {

   HappeningView getHappeningView();

   HappeningPresenter getHappeningPresenter();

   ShareFeature getShareFeature();

   void inject(HappeningFragment hFrag);
}
