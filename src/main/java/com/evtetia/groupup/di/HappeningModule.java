/*
 * Builds a happening screen's graph from a single HappeningView: the view itself, a presenter
 * wrapping it, and a ShareFeature made from the Activity reached through the view's context.
 */
package com.evtetia.groupup.di;

import android.app.Activity;

import com.evtetia.groupup.features.ShareFeature;
import com.evtetia.groupup.features.ShareFeatureImpl;
import com.evtetia.groupup.presenters.HappeningPresenter;
import com.evtetia.groupup.presenters.HappeningPresenterImpl;
import com.evtetia.groupup.ui.views.HappeningView;

import dagger.Module;
import dagger.Provides;

@Module
public class HappeningModule {

    private HappeningView happeningView;

    public HappeningModule(HappeningView happeningView) {
        this.happeningView = happeningView;
    }

    @Provides
    public HappeningView provideHappeningView() {
        return happeningView;
    }

    @Provides
    public HappeningPresenter provideHappeningPresenter(HappeningView happeningView) {
        return new HappeningPresenterImpl(happeningView);
    }

    @Provides
    public Activity provideActivity() {
        // The view's context must be an Activity, because any other Context makes this cast throw
        // ClassCastException.
        return ((Activity) happeningView.getContext());
    }

    @Provides
    public ShareFeature provideShareFeature(Activity activity) {
        // Dagger supplies the Activity from provideActivity above.
        return new ShareFeatureImpl(activity);
    }
}
