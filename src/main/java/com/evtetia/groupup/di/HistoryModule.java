/*
 * Builds a history screen's graph from a single HistoryView: the view, a presenter wrapping it,
 * and a ShareFeature made from the Activity reached through the view's context.
 */
package com.evtetia.groupup.di;

import android.app.Activity;

import com.evtetia.groupup.features.ShareFeature;
import com.evtetia.groupup.features.ShareFeatureImpl;
import com.evtetia.groupup.presenters.HistoryPresenter;
import com.evtetia.groupup.presenters.HistoryPresenterImpl;
import com.evtetia.groupup.ui.views.HistoryView;

import dagger.Module;
import dagger.Provides;

@Module
public class HistoryModule {

    private HistoryView historyView;

    public HistoryModule(HistoryView historyView) {
        this.historyView = historyView;
    }

    @Provides
    public HistoryView provideHistoryView() {
        return historyView;
    }

    @Provides
    public HistoryPresenter provideHistoryPresenter(HistoryView historyView) {
        return new HistoryPresenterImpl(historyView);
    }

    @Provides
    public Activity provideActivity() {
        // The view's context must be an Activity, because any other Context makes this cast throw
        // ClassCastException.
        return ((Activity) historyView.getContext());
    }

    @Provides
    public ShareFeature provideShareFeature(Activity activity) {
        // The Activity argument is resolved from provideActivity in this module.
        return new ShareFeatureImpl(activity);
    }
}
