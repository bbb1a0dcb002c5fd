/*
 * Assembles the happening screen from one HappeningModule in two independent chains. The view
 * provider feeds the presenter provider, and the Activity provider feeds the ShareFeature
 * provider. Both chains end in the members injector, which sets the presenter and share feature on
 * a HappeningFragment when inject() is called. Instances come from builder(), happeningModule()
 * and build(), and each getter asks its provider anew on every call.
 */
package com.evtetia.groupup.di.components;

import android.app.Activity;

import com.evtetia.groupup.di.HappeningModule;
import com.evtetia.groupup.di.HappeningModule_ProvideActivityFactory;
import com.evtetia.groupup.di.HappeningModule_ProvideHappeningPresenterFactory;
import com.evtetia.groupup.di.HappeningModule_ProvideHappeningViewFactory;
import com.evtetia.groupup.di.HappeningModule_ProvideShareFeatureFactory;
import com.evtetia.groupup.features.ShareFeature;
import com.evtetia.groupup.presenters.HappeningPresenter;
import com.evtetia.groupup.ui.fragments.HappeningFragment;
import com.evtetia.groupup.ui.fragments.HappeningFragment_MembersInjector;
import com.evtetia.groupup.ui.views.HappeningView;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DaggerHappeningComponent implements HappeningComponent {
    private MembersInjector<HappeningFragment> happeningFragmentMembersInjector;
    private Provider<HappeningView> provideHappeningViewProvider;
    private Provider<HappeningPresenter> provideHappeningPresenterProvider;
    /**
     * Has no getter of its own; it exists only to feed the ShareFeature provider.
     */
    private Provider<Activity> provideActivityProvider;
    private Provider<ShareFeature> provideShareFeatureProvider;

    private DaggerHappeningComponent(Builder builder) {
        // build() is the only caller and passes its own builder; the assert fires only with
        // assertions enabled.
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final Builder builder) {
        this.provideHappeningViewProvider =
                HappeningModule_ProvideHappeningViewFactory.create(builder.happeningModule);
        // Must follow the view provider assignment, because the field's current value is passed
        // now; swapped, the factory would receive null.
        this.provideHappeningPresenterProvider =
                HappeningModule_ProvideHappeningPresenterFactory.create(
                        builder.happeningModule, provideHappeningViewProvider);
        this.provideActivityProvider =
                HappeningModule_ProvideActivityFactory.create(builder.happeningModule);
        // Same rule: the Activity provider is assigned just above so this factory does not receive
        // null.
        this.provideShareFeatureProvider =
                HappeningModule_ProvideShareFeatureFactory.create(
                        builder.happeningModule, provideActivityProvider);
        // Built last because it consumes the end provider of each chain; noOp means nothing is
        // injected for the fragment's superclass.
        this.happeningFragmentMembersInjector =
                HappeningFragment_MembersInjector.create(
                        MembersInjectors.noOp(),
                        provideHappeningPresenterProvider,
                        provideShareFeatureProvider);
    }

    @Override
    public void inject(HappeningFragment fragment) {
        happeningFragmentMembersInjector.injectMembers(fragment);
    }

    @Override
    public HappeningView getHappeningView() {
        return provideHappeningViewProvider.get();
    }

    @Override
    public HappeningPresenter getHappeningPresenter() {
        return provideHappeningPresenterProvider.get();
    }

    @Override
    public ShareFeature getShareFeature() {
        return provideShareFeatureProvider.get();
    }

    public static final class Builder {
        private HappeningModule happeningModule;

        private Builder() {
        }

        /**
         * Throws IllegalStateException if happeningModule() was never called.
         */
        public HappeningComponent build() {
            if (happeningModule == null) {
                throw new IllegalStateException("happeningModule must be set");
            }
            return new DaggerHappeningComponent(this);
        }

        /**
         * Refuses null at once; a second call replaces the module.
         */
        public Builder happeningModule(HappeningModule happeningModule) {
            if (happeningModule == null) {
                throw new NullPointerException("happeningModule");
            }
            this.happeningModule = happeningModule;
            return this;
        }
    }
}
