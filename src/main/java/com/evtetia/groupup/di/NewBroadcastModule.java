/*
 * Binds one NewBroadcastView given at construction under both NewBroadcastView and
 * NetworkStateView, and builds a broadcast presenter and a network-state presenter from it. Each
 * presenter is created anew on every request, yet both act on the same view object.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.presenters.NetworkStatePresenter;
import com.evtetia.groupup.presenters.NetworkStatePresenterImpl;
import com.evtetia.groupup.presenters.NewBroadcastPresenter;
import com.evtetia.groupup.presenters.NewBroadcastPresenterImpl;
import com.evtetia.groupup.ui.views.NetworkStateView;
import com.evtetia.groupup.ui.views.NewBroadcastView;

import dagger.Module;
import dagger.Provides;

@Module
public class NewBroadcastModule {

    private NewBroadcastView newBroadcastView;

    public NewBroadcastModule(NewBroadcastView newBroadcastView) {
        this.newBroadcastView = newBroadcastView;
    }

    @Provides
    public NewBroadcastView provideNewBroadcastView() {
        return newBroadcastView;
    }

    @Provides
    public NetworkStateView provideNetworkStateView() {
        // Returning this view as a NetworkStateView compiles only because NewBroadcastView is a
        // subtype of it.
        return newBroadcastView;
    }

    @Provides
    public NewBroadcastPresenter provideNewBroadcastPresenter(NewBroadcastView newBroadcastView) {
        return new NewBroadcastPresenterImpl(newBroadcastView);
    }

    @Provides
    public NetworkStatePresenter provideNetworkStatePresenter(NetworkStateView view) {
        // The view argument comes from provideNetworkStateView, so it is the same
        // newBroadcastView.
        return new NetworkStatePresenterImpl(view);
    }


}
