/*
 * Binds one MainView given at construction under both MainView and NotificationDrawerView, and
 * builds a presenter for each role. Because both bindings return the same object, the main
 * presenter and the notification drawer presenter act on one view.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.presenters.MainPresenter;
import com.evtetia.groupup.presenters.MainPresenterImpl;
import com.evtetia.groupup.presenters.NotificationDrawerPresenter;
import com.evtetia.groupup.presenters.NotificationDrawerPresenterImpl;
import com.evtetia.groupup.ui.views.MainView;
import com.evtetia.groupup.ui.views.NotificationDrawerView;

import dagger.Module;
import dagger.Provides;

@Module
public class MainModule {

    MainView mainView;

    public MainModule(MainView mainView) {
        this.mainView = mainView;
    }

    @Provides
    public MainView provideMainView() {
        return mainView;
    }

    @Provides
    public NotificationDrawerView provideNotificationDrawerView() {
        // Returning mainView here compiles only because MainView is a subtype of
        // NotificationDrawerView.
        return mainView;
    }

    @Provides
    public MainPresenter provideMainPresenter(MainView mainView) {
        return new MainPresenterImpl(mainView);
    }

    @Provides
    public NotificationDrawerPresenter provideNotificationPresenter(NotificationDrawerView view) {
        // The view argument is resolved from provideNotificationDrawerView, so it is the same
        // mainView.
        return new NotificationDrawerPresenterImpl(view);
    }
}
