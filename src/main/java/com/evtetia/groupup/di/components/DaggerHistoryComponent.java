/*
 * Assembles the history screen from one HistoryModule along two chains. The view provider feeds
 * the presenter provider, and the Activity provider feeds the ShareFeature provider. The members
 * injector combines the presenter and share-feature providers and applies them to a
 * HistoryFragment in inject(). Construction runs through builder(), historyModule() and build().
 * Every getter calls get() on its provider each time, keeping no instance here.
 */
package com.evtetia.groupup.di.components;

import android.app.Activity;

import com.evtetia.groupup.di.HistoryModule;
import com.evtetia.groupup.di.HistoryModule_ProvideActivityFactory;
import com.evtetia.groupup.di.HistoryModule_ProvideHistoryPresenterFactory;
import com.evtetia.groupup.di.HistoryModule_ProvideHistoryViewFactory;
import com.evtetia.groupup.di.HistoryModule_ProvideShareFeatureFactory;
import com.evtetia.groupup.features.ShareFeature;
import com.evtetia.groupup.presenters.HistoryPresenter;
import com.evtetia.groupup.ui.fragments.HistoryFragment;
import com.evtetia.groupup.ui.fragments.HistoryFragment_MembersInjector;
import com.evtetia.groupup.ui.views.HistoryView;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DaggerHistoryComponent implements HistoryComponent {
    private MembersInjector<HistoryFragment> historyFragmentMembersInjector;
    private Provider<HistoryView> provideHistoryViewProvider;
    private Provider<HistoryPresenter> provideHistoryPresenterProvider;
    /**
     * No getter exposes it; its only consumer is the ShareFeature provider factory.
     */
    private Provider<Activity> provideActivityProvider;
    private Provider<ShareFeature> provideShareFeatureProvider;

    private DaggerHistoryComponent(Builder builder) {
        // Reached only from build(), which passes its own builder; the assert is skipped unless
        // assertions are enabled.
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final Builder builder) {
        this.provideHistoryViewProvider =
                HistoryModule_ProvideHistoryViewFactory.create(builder.historyModule);
        // Relies on the view provider being assigned above; the field's value is read at this
        // call, so reversing the two lines would pass null.
        this.provideHistoryPresenterProvider =
                HistoryModule_ProvideHistoryPresenterFactory.create(
                        builder.historyModule, provideHistoryViewProvider);
        this.provideActivityProvider =
                HistoryModule_ProvideActivityFactory.create(builder.historyModule);
        // Likewise needs the Activity provider already set.
        this.provideShareFeatureProvider =
                HistoryModule_ProvideShareFeatureFactory.create(
                        builder.historyModule, provideActivityProvider);
        // Built last, since it needs both the presenter and share-feature providers; the noOp
        // injector handles the superclass, which receives nothing.
        this.historyFragmentMembersInjector =
                HistoryFragment_MembersInjector.create(
                        MembersInjectors.noOp(),
                        provideHistoryPresenterProvider,
                        provideShareFeatureProvider);
    }

    @Override
    public void inject(HistoryFragment fragment) {
        historyFragmentMembersInjector.injectMembers(fragment);
    }

    @Override
    public HistoryView getHistoryView() {
        return provideHistoryViewProvider.get();
    }

    @Override
    public HistoryPresenter getHistoryPresenter() {
        return provideHistoryPresenterProvider.get();
    }

    @Override
    public ShareFeature getShareFeature() {
        return provideShareFeatureProvider.get();
    }

    public static final class Builder {
        private HistoryModule historyModule;

        private Builder() {
        }

        /**
         * Throws IllegalStateException if no module was supplied.
         */
        public HistoryComponent build() {
            if (historyModule == null) {
                throw new IllegalStateException("historyModule must be set");
            }
            return new DaggerHistoryComponent(this);
        }

        /**
         * Throws NullPointerException on null; later calls replace the module and return this
         * builder.
         */
        public Builder historyModule(HistoryModule historyModule) {
            if (historyModule == null) {
                throw new NullPointerException("historyModule");
            }
            this.historyModule = historyModule;
            return this;
        }
    }
}
