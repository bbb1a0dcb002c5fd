/*
 * Wires the discover-detail screen from one DiscoverDetailModule. The presenter provider is made
 * from the view and status id providers, and the fragment's members injector is made from the
 * presenter provider alone. The sender id and current-flag providers feed nothing else and are
 * reached only through their getters. Callers go through builder(), discoverDetailModule() and
 * build(). After that, inject() and the getters delegate to those providers, calling get() each
 * time.
 */
package com.evtetia.groupup.di.components;

import com.evtetia.groupup.di.DiscoverDetailModule;
import com.evtetia.groupup.di.DiscoverDetailModule_ProvideDiscoverDetailPresenterFactory;
import com.evtetia.groupup.di.DiscoverDetailModule_ProvideDiscoverDetailViewFactory;
import com.evtetia.groupup.di.DiscoverDetailModule_ProvideIsCurrentFactory;
import com.evtetia.groupup.di.DiscoverDetailModule_ProvideSenderIdFactory;
import com.evtetia.groupup.di.DiscoverDetailModule_ProvideStatusIdFactory;
import com.evtetia.groupup.presenters.DiscoverDetailPresenter;
import com.evtetia.groupup.ui.fragments.DiscoverDetailActivityFragment;
import com.evtetia.groupup.ui.fragments.DiscoverDetailActivityFragment_MembersInjector;
import com.evtetia.groupup.ui.views.DiscoverDetailView;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DaggerDiscoverDetailComponent implements DiscoverDetailComponent {
    private MembersInjector<DiscoverDetailActivityFragment>
            discoverDetailActivityFragmentMembersInjector;
    private Provider<DiscoverDetailView> provideDiscoverDetailViewProvider;
    private Provider<Long> provideStatusIdProvider;
    private Provider<DiscoverDetailPresenter> provideDiscoverDetailPresenterProvider;
    private Provider<String> provideSenderIdProvider;
    private Provider<Boolean> provideIsCurrentProvider;

    private DaggerDiscoverDetailComponent(Builder builder) {
        // Only build() reaches this constructor, always with its own builder; the assert runs only
        // with assertions enabled.
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final Builder builder) {
        this.provideDiscoverDetailViewProvider =
                DiscoverDetailModule_ProvideDiscoverDetailViewFactory.create(
                        builder.discoverDetailModule);
        this.provideStatusIdProvider =
                DiscoverDetailModule_ProvideStatusIdFactory.create(builder.discoverDetailModule);
        // Needs the view and status id providers assigned first, because Java passes the fields'
        // current values; with the lines reversed the factory would get null.
        this.provideDiscoverDetailPresenterProvider =
                DiscoverDetailModule_ProvideDiscoverDetailPresenterFactory.create(
                        builder.discoverDetailModule,
                        provideDiscoverDetailViewProvider,
                        provideStatusIdProvider);
        // noOp covers the fragment's superclass; only the presenter is injected.
        this.discoverDetailActivityFragmentMembersInjector =
                DiscoverDetailActivityFragment_MembersInjector.create(
                        MembersInjectors.noOp(),
                        provideDiscoverDetailPresenterProvider);
        // Placed after the injector because no other provider consumes these two; they could sit
        // anywhere in this method without changing the wiring.
        this.provideSenderIdProvider =
                DiscoverDetailModule_ProvideSenderIdFactory.create(builder.discoverDetailModule);
        this.provideIsCurrentProvider =
                DiscoverDetailModule_ProvideIsCurrentFactory.create(builder.discoverDetailModule);
    }

    @Override
    public void inject(DiscoverDetailActivityFragment fragment) {
        discoverDetailActivityFragmentMembersInjector.injectMembers(fragment);
    }

    @Override
    public long getStatusId() {
        // Unboxes the provider's Long, so a null value would surface as NullPointerException. The
        // presenter factory was handed this same provider.
        return provideStatusIdProvider.get();
    }

    @Override
    public String getSenderId() {
        return provideSenderIdProvider.get();
    }

    @Override
    public boolean isCurrent() {
        return provideIsCurrentProvider.get();
    }

    @Override
    public DiscoverDetailView getDiscoverDetailView() {
        return provideDiscoverDetailViewProvider.get();
    }

    @Override
    public DiscoverDetailPresenter getDiscoverDetailPresenter() {
        return provideDiscoverDetailPresenterProvider.get();
    }

    public static final class Builder {
        private DiscoverDetailModule discoverDetailModule;

        private Builder() {
        }

        public DiscoverDetailComponent build() {
            // Throws IllegalStateException when the module was never set, so no factory is handed
            // a null module.
            if (discoverDetailModule == null) {
                throw new IllegalStateException("discoverDetailModule must be set");
            }
            return new DaggerDiscoverDetailComponent(this);
        }

        /**
         * Rejects null with NullPointerException; repeated calls keep the last module.
         */
        public Builder discoverDetailModule(DiscoverDetailModule discoverDetailModule) {
            if (discoverDetailModule == null) {
                throw new NullPointerException("discoverDetailModule");
            }
            this.discoverDetailModule = discoverDetailModule;
            return this;
        }
    }
}
