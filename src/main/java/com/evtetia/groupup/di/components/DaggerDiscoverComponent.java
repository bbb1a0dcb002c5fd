/*
 * Builds the discover screen's object graph from one DiscoverModule. The view and task providers
 * come first, the presenter provider is made from both, and the fragment's members injector is
 * made from the presenter provider. Construction goes through builder(), discoverModule() and
 * build(). Afterwards inject() fills a DiscoverFragment, and each getter calls get() on its
 * provider without storing the result.
 */
package com.evtetia.groupup.di.components;

import com.evtetia.groupup.di.DiscoverModule;
import com.evtetia.groupup.di.DiscoverModule_ProvideDiscoverPresenterFactory;
import com.evtetia.groupup.di.DiscoverModule_ProvideDiscoverTaskFactory;
import com.evtetia.groupup.di.DiscoverModule_ProvideDiscoverViewFactory;
import com.evtetia.groupup.presenters.DiscoverPresenter;
import com.evtetia.groupup.tasks.DiscoverTask;
import com.evtetia.groupup.ui.fragments.DiscoverFragment;
import com.evtetia.groupup.ui.fragments.DiscoverFragment_MembersInjector;
import com.evtetia.groupup.ui.views.DiscoverView;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DaggerDiscoverComponent implements DiscoverComponent {
    private MembersInjector<DiscoverFragment> discoverFragmentMembersInjector;
    private Provider<DiscoverView> provideDiscoverViewProvider;
    private Provider<DiscoverTask> provideDiscoverTaskProvider;
    private Provider<DiscoverPresenter> provideDiscoverPresenterProvider;

    private DaggerDiscoverComponent(Builder builder) {
        // Only build() calls this constructor, passing the builder itself; the assert does nothing
        // unless assertions are enabled.
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final Builder builder) {
        this.provideDiscoverViewProvider =
                DiscoverModule_ProvideDiscoverViewFactory.create(builder.discoverModule);
        this.provideDiscoverTaskProvider =
                DiscoverModule_ProvideDiscoverTaskFactory.create(builder.discoverModule);
        // Takes the view and task providers as their fields stand at this moment, which is why
        // both are assigned above; swapping the order would pass null.
        this.provideDiscoverPresenterProvider =
                DiscoverModule_ProvideDiscoverPresenterFactory.create(
                        builder.discoverModule, provideDiscoverViewProvider, provideDiscoverTaskProvider);
        // Only the presenter is injected into DiscoverFragment; noOp leaves superclass members
        // untouched.
        this.discoverFragmentMembersInjector =
                DiscoverFragment_MembersInjector.create(
                        MembersInjectors.noOp(), provideDiscoverPresenterProvider);
    }

    @Override
    public void inject(DiscoverFragment discoverFragment) {
        discoverFragmentMembersInjector.injectMembers(discoverFragment);
    }

    @Override
    public DiscoverView getDiscoverView() {
        return provideDiscoverViewProvider.get();
    }

    @Override
    public DiscoverPresenter getDiscoverPresenter() {
        return provideDiscoverPresenterProvider.get();
    }

    @Override
    public DiscoverTask getDiscoverTask() {
        return provideDiscoverTaskProvider.get();
    }

    public static final class Builder {
        private DiscoverModule discoverModule;

        private Builder() {
        }

        /**
         * Throws IllegalStateException if discoverModule() was never called.
         */
        public DiscoverComponent build() {
            if (discoverModule == null) {
                throw new IllegalStateException("discoverModule must be set");
            }
            return new DaggerDiscoverComponent(this);
        }

        /**
         * Null is refused with NullPointerException; a later call overwrites the module.
         */
        public Builder discoverModule(DiscoverModule discoverModule) {
            if (discoverModule == null) {
                throw new NullPointerException("discoverModule");
            }
            this.discoverModule = discoverModule;
            return this;
        }
    }
}
