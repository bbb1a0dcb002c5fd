/*
 * Implements the comments component by wiring provider objects built from a single CommentsModule.
 * A caller gets a Builder from builder(), supplies the module and calls build(). The constructor
 * then runs initialize(), which creates each provider in dependency order so the presenter
 * providers receive id, flag and view providers that are already built. inject() hands the
 * fragment to a members injector fed by the two presenter providers. Each getter just calls get()
 * on its provider, so this class caches no instance.
 */
package com.evtetia.groupup.di.components;

import com.evtetia.groupup.di.CommentsModule;
import com.evtetia.groupup.di.CommentsModule_ProvideCommentsPresenterFactory;
import com.evtetia.groupup.di.CommentsModule_ProvideCommentsViewFactory;
import com.evtetia.groupup.di.CommentsModule_ProvideIsCurrentFactory;
import com.evtetia.groupup.di.CommentsModule_ProvideNetworkStatePresenterFactory;
import com.evtetia.groupup.di.CommentsModule_ProvideNetworkStateViewFactory;
import com.evtetia.groupup.di.CommentsModule_ProvideSenderIdFactory;
import com.evtetia.groupup.di.CommentsModule_ProvideStatusIdFactory;
import com.evtetia.groupup.presenters.CommentsPresenter;
import com.evtetia.groupup.presenters.NetworkStatePresenter;
import com.evtetia.groupup.ui.fragments.CommentsActivityFragment;
import com.evtetia.groupup.ui.fragments.CommentsActivityFragment_MembersInjector;
import com.evtetia.groupup.ui.views.CommentsView;
import com.evtetia.groupup.ui.views.NetworkStateView;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DaggerCommentsComponent implements CommentsComponent {
    private MembersInjector<CommentsActivityFragment> commentsActivityFragmentMembersInjector;
    private Provider<Long> provideStatusIdProvider;
    private Provider<String> provideSenderIdProvider;
    private Provider<Boolean> provideIsCurrentProvider;
    private Provider<CommentsView> provideCommentsViewProvider;
    private Provider<CommentsPresenter> provideCommentsPresenterProvider;
    private Provider<NetworkStateView> provideNetworkStateViewProvider;
    private Provider<NetworkStatePresenter> provideNetworkStatePresenterProvider;

    /**
     * Private, so only Builder.build() can construct it, and it always passes itself; the assert
     * is checked only when assertions are enabled.
     */
    private DaggerCommentsComponent(Builder builder) {
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final Builder builder) {
        this.provideStatusIdProvider =
                CommentsModule_ProvideStatusIdFactory.create(builder.commentsModule);
        this.provideSenderIdProvider =
                CommentsModule_ProvideSenderIdFactory.create(builder.commentsModule);
        this.provideIsCurrentProvider =
                CommentsModule_ProvideIsCurrentFactory.create(builder.commentsModule);
        this.provideCommentsViewProvider =
                CommentsModule_ProvideCommentsViewFactory.create(builder.commentsModule);
        // Must come after the four providers it takes. Java passes each field's current value
        // here, so a provider assigned later would reach the factory as null.
        this.provideCommentsPresenterProvider =
                CommentsModule_ProvideCommentsPresenterFactory.create(
                        builder.commentsModule,
                        provideStatusIdProvider,
                        provideSenderIdProvider,
                        provideIsCurrentProvider,
                        provideCommentsViewProvider);
        this.provideNetworkStateViewProvider =
                CommentsModule_ProvideNetworkStateViewFactory.create(builder.commentsModule);
        this.provideNetworkStatePresenterProvider =
                CommentsModule_ProvideNetworkStatePresenterFactory.create(
                        builder.commentsModule, provideNetworkStateViewProvider);
        // The no-op injector covers the fragment's superclass members, so only the two presenters
        // are injected. It is built last because it needs both presenter providers.
        this.commentsActivityFragmentMembersInjector =
                CommentsActivityFragment_MembersInjector.create(
                        MembersInjectors.noOp(),
                        provideCommentsPresenterProvider,
                        provideNetworkStatePresenterProvider);
    }

    @Override
    public void inject(CommentsActivityFragment fragment) {
        commentsActivityFragmentMembersInjector.injectMembers(fragment);
    }

    @Override
    public long getStatusId() {
        // Unboxes the provider's Long; a null from the provider would throw NullPointerException
        // here, and the same holds for isCurrent().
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
    public CommentsView getCommentsView() {
        return provideCommentsViewProvider.get();
    }

    @Override
    public CommentsPresenter getCommentsPresenter() {
        return provideCommentsPresenterProvider.get();
    }

    @Override
    public NetworkStateView getNetworkStateView() {
        return provideNetworkStateViewProvider.get();
    }

    @Override
    public NetworkStatePresenter getNetworkStatePresenter() {
        return provideNetworkStatePresenterProvider.get();
    }

    public static final class Builder {
        private CommentsModule commentsModule;

        private Builder() {
        }

        /**
         * Fails with IllegalStateException when commentsModule() was never called, rather than
         * handing a null module to every factory.
         */
        public CommentsComponent build() {
            if (commentsModule == null) {
                throw new IllegalStateException("commentsModule must be set");
            }
            return new DaggerCommentsComponent(this);
        }

        /**
         * Rejects null immediately. Calling it again replaces the earlier module, and it returns
         * the same builder for chaining.
         */
        public Builder commentsModule(CommentsModule commentsModule) {
            if (commentsModule == null) {
                throw new NullPointerException("commentsModule");
            }
            this.commentsModule = commentsModule;
            return this;
        }
    }
}
