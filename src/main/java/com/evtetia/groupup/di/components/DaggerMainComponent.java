/*
 * Implements MainComponent by wiring MainModule's factories into providers and using them to
 * inject GroupUpMain and to answer getMainView and getMainPresenter. A Builder must receive a
 * non-null MainModule before build(). The private constructor then runs initialize once, and every
 * provider field is set there and never reassigned. All five fields share the one module from the
 * builder, and because none of the factories cache, every get() or injection goes back to the
 * module.
 */
package com.evtetia.groupup.di.components;

import com.evtetia.groupup.di.MainModule;
import com.evtetia.groupup.di.MainModule_ProvideMainPresenterFactory;
import com.evtetia.groupup.di.MainModule_ProvideMainViewFactory;
import com.evtetia.groupup.di.MainModule_ProvideNotificationDrawerViewFactory;
import com.evtetia.groupup.di.MainModule_ProvideNotificationPresenterFactory;
import com.evtetia.groupup.presenters.MainPresenter;
import com.evtetia.groupup.presenters.NotificationDrawerPresenter;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.activities.GroupUpMain_MembersInjector;
import com.evtetia.groupup.ui.base.RxActivity;
import com.evtetia.groupup.ui.views.MainView;
import com.evtetia.groupup.ui.views.NotificationDrawerView;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Main screen component; the main presenter and the notification drawer presenter are each built
 * from the one view held by the module.
 */
public final class DaggerMainComponent implements MainComponent {
    /**
     * Set last in initialize because it needs both presenter providers; inject(GroupUpMain) relies
     * on it being non-null.
     */
    private MembersInjector<GroupUpMain> groupUpMainMembersInjector;
    private Provider<MainView> provideMainViewProvider;
    private Provider<MainPresenter> provideMainPresenterProvider;
    private Provider<NotificationDrawerView> provideNotificationDrawerViewProvider;
    private Provider<NotificationDrawerPresenter> provideNotificationPresenterProvider;

    /**
     * Private, so instances come only from Builder.build(), which has already checked the module.
     */
    private DaggerMainComponent(Builder builder) {
        assert builder != null;
        initialize(builder);
    }

    /**
     * builder().mainModule(module).build() is the only order that yields a component; calling
     * build() without mainModule throws.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each view provider is assigned before the presenter factory that takes it, because create
     * captures the field's value at that moment.
     */
    private void initialize(final Builder builder) {
        this.provideMainViewProvider =
                MainModule_ProvideMainViewFactory.create(builder.mainModule);
        this.provideMainPresenterProvider =
                MainModule_ProvideMainPresenterFactory.create(
                        builder.mainModule, provideMainViewProvider);
        this.provideNotificationDrawerViewProvider =
                MainModule_ProvideNotificationDrawerViewFactory.create(builder.mainModule);
        this.provideNotificationPresenterProvider =
                MainModule_ProvideNotificationPresenterFactory.create(
                        builder.mainModule, provideNotificationDrawerViewProvider);
        // RxActivity has nothing to inject, so its injector is a no-op; this one sets both
        // presenters on the activity.
        this.groupUpMainMembersInjector =
                GroupUpMain_MembersInjector.create(
                        MembersInjectors.<RxActivity>noOp(),
                        provideMainPresenterProvider,
                        provideNotificationPresenterProvider);
    }

    @Override
    public void inject(GroupUpMain main) {
        // Hands the activity to the injector assembled in initialize, which draws on the two
        // presenter providers held here.
        groupUpMainMembersInjector.injectMembers(main);
    }

    @Override
    public MainView getMainView() {
        // Goes through the same factory the main presenter uses, so both ask the module for the
        // view.
        return provideMainViewProvider.get();
    }

    @Override
    public MainPresenter getMainPresenter() {
        // Each call builds a new presenter; nothing here caches it.
        return provideMainPresenterProvider.get();
    }

    /**
     * build() passes this builder to the constructor, which reads mainModule during initialize.
     * Later changes to the builder do not affect an already built component.
     */
    public static final class Builder {
        private MainModule mainModule;

        private Builder() {
        }

        /**
         * Throws IllegalStateException when mainModule was not supplied.
         */
        public MainComponent build() {
            if (mainModule == null) {
                throw new IllegalStateException("mainModule must be set");
            }
            return new DaggerMainComponent(this);
        }

        /**
         * Rejects null immediately with NullPointerException.
         */
        public Builder mainModule(MainModule mainModule) {
            if (mainModule == null) {
                throw new NullPointerException("mainModule");
            }
            this.mainModule = mainModule;
            return this;
        }
    }
}
