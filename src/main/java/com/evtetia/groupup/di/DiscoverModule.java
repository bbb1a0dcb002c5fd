/*
 * Binds one DiscoverView given at construction and assembles a DiscoverPresenter from that view
 * plus a DiscoverTask resolved through the graph.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.presenters.DiscoverPresenter;
import com.evtetia.groupup.presenters.DiscoverPresenterImpl;
import com.evtetia.groupup.tasks.DiscoverTask;
import com.evtetia.groupup.ui.views.DiscoverView;

import dagger.Module;
import dagger.Provides;

@Module
public class DiscoverModule {

    private DiscoverView discoverView;

    public DiscoverModule(DiscoverView discoverView) {
        this.discoverView = discoverView;
    }

    @Provides
    public DiscoverView provideDiscoverView() {
        return discoverView;
    }

    @Provides
    public DiscoverTask provideDiscoverTask() {
        // A new DiscoverTask is made on each request, and with no scope annotation here, each
        // presenter built through this binding gets its own task.
        return new DiscoverTask();
    }

    @Provides
    public DiscoverPresenter provideDiscoverPresenter(DiscoverView discoverView, DiscoverTask task) {
        return new DiscoverPresenterImpl(discoverView, task);
    }
}
