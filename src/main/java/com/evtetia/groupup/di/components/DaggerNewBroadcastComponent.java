/*
 * Builds and hands out the objects a new-broadcast screen needs, behind the NewBroadcastComponent
 * interface. A caller gets a Builder from builder() and supplies a NewBroadcastModule and a
 * ShareModule; Twitter and Facebook modules are optional. build() then creates the component,
 * whose constructor sets up a chain of providers once from those modules. Presenter providers wrap
 * the matching view providers, and the share feature provider wraps the activity provider, so each
 * get() resolves its dependencies through that chain. inject() pushes the presenters and features
 * into a NewBroadcastFragment through one members injector.
 */
package com.evtetia.groupup.di.components;

import android.app.Activity;

import com.evtetia.groupup.di.FacebookModule;
import com.evtetia.groupup.di.FacebookModule_ProvideFacebookFeatureFactory;
import com.evtetia.groupup.di.NewBroadcastModule;
import com.evtetia.groupup.di.NewBroadcastModule_ProvideNetworkStatePresenterFactory;
import com.evtetia.groupup.di.NewBroadcastModule_ProvideNetworkStateViewFactory;
import com.evtetia.groupup.di.NewBroadcastModule_ProvideNewBroadcastPresenterFactory;
import com.evtetia.groupup.di.NewBroadcastModule_ProvideNewBroadcastViewFactory;
import com.evtetia.groupup.di.ShareModule;
import com.evtetia.groupup.di.ShareModule_ProvideActivityFactory;
import com.evtetia.groupup.di.ShareModule_ProvideShareFeatureFactory;
import com.evtetia.groupup.di.TwitterModule;
import com.evtetia.groupup.di.TwitterModule_ProvideTwitterFeatureFactory;
import com.evtetia.groupup.features.FacebookFeature;
import com.evtetia.groupup.features.ShareFeature;
import com.evtetia.groupup.features.TwitterFeature;
import com.evtetia.groupup.presenters.NetworkStatePresenter;
import com.evtetia.groupup.presenters.NewBroadcastPresenter;
import com.evtetia.groupup.ui.fragments.NewBroadcastFragment;
import com.evtetia.groupup.ui.fragments.NewBroadcastFragment_MembersInjector;
import com.evtetia.groupup.ui.views.NetworkStateView;
import com.evtetia.groupup.ui.views.NewBroadcastView;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DaggerNewBroadcastComponent implements NewBroadcastComponent {
  /**
   * Set last in initialize, because it is built from five of the providers declared below.
   */
  private MembersInjector<NewBroadcastFragment> newBroadcastFragmentMembersInjector;
  private Provider<NewBroadcastView> provideNewBroadcastViewProvider;
  private Provider<NetworkStateView> provideNetworkStateViewProvider;
  private Provider<NewBroadcastPresenter> provideNewBroadcastPresenterProvider;
  private Provider<NetworkStatePresenter> provideNetworkStatePresenterProvider;
  private Provider<Activity> provideActivityProvider;
  private Provider<ShareFeature> provideShareFeatureProvider;
  private Provider<TwitterFeature> provideTwitterFeatureProvider;
  private Provider<FacebookFeature> provideFacebookFeatureProvider;

  /**
   * Only build() reaches this constructor, after it has checked or defaulted every module. The
   * assert runs only when JVM assertions are enabled.
   */
  private DaggerNewBroadcastComponent(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Order matters here: each provider is assigned before any provider that takes it as an
   * argument, for example the view provider at the top before the presenter provider that wraps
   * it. Moving a line up past its dependency would pass null into the factory.
   */
  private void initialize(final Builder builder) {  
    this.provideNewBroadcastViewProvider = NewBroadcastModule_ProvideNewBroadcastViewFactory.create(builder.newBroadcastModule);
    // The presenter provider receives the view provider from the same module, so the presenter is
    // resolved together with that view.
    this.provideNewBroadcastPresenterProvider = NewBroadcastModule_ProvideNewBroadcastPresenterFactory.create(builder.newBroadcastModule, provideNewBroadcastViewProvider);
    this.provideNetworkStateViewProvider = NewBroadcastModule_ProvideNetworkStateViewFactory.create(builder.newBroadcastModule);
    this.provideNetworkStatePresenterProvider = NewBroadcastModule_ProvideNetworkStatePresenterFactory.create(builder.newBroadcastModule, provideNetworkStateViewProvider);
    this.provideActivityProvider = ShareModule_ProvideActivityFactory.create(builder.shareModule);
    // The share feature draws its Activity from shareModule through the provider created just
    // above.
    this.provideShareFeatureProvider = ShareModule_ProvideShareFeatureFactory.create(builder.shareModule, provideActivityProvider);
    this.provideTwitterFeatureProvider = TwitterModule_ProvideTwitterFeatureFactory.create(builder.twitterModule);
    this.provideFacebookFeatureProvider = FacebookModule_ProvideFacebookFeatureFactory.create(builder.facebookModule);
    // Must stay last, since it reads five of the fields assigned above. A no-op injector is passed
    // ahead of them.
    this.newBroadcastFragmentMembersInjector = NewBroadcastFragment_MembersInjector.create(MembersInjectors.noOp(), provideNewBroadcastPresenterProvider, provideNetworkStatePresenterProvider, provideShareFeatureProvider, provideTwitterFeatureProvider, provideFacebookFeatureProvider);
  
  }

  @Override
  public void inject(NewBroadcastFragment fragment) {
    // Call this before the fragment reads its injected presenters or features.
    newBroadcastFragmentMembersInjector.injectMembers(fragment);
  }


  @Override
  public NewBroadcastView getNewBroadcastView() {
    // Each getter in this class forwards to its provider's get(). Whether repeated calls return
    // the same instance depends on the factories and modules, not on this class.
    return provideNewBroadcastViewProvider.get();
  }

  @Override
  public NetworkStateView getNetworkStateView() {
    return provideNetworkStateViewProvider.get();
  }

  @Override
  public NewBroadcastPresenter getNewBroadcastPresenter() {
    return provideNewBroadcastPresenterProvider.get();
  }

  @Override
  public NetworkStatePresenter getNetworkStatePresenter() {
    return provideNetworkStatePresenterProvider.get();
  }

  @Override
  public ShareFeature getShareFeature() {
    return provideShareFeatureProvider.get();
  }

  @Override
  public TwitterFeature getTwitterFeature() {
    return provideTwitterFeatureProvider.get();
  }

  @Override
  public FacebookFeature getFacebookFeature() {
    return provideFacebookFeatureProvider.get();
  }

  /**
   * Collects the four modules. The new-broadcast and share modules are required; Twitter and
   * Facebook fall back to no-argument defaults.
   */
  public static final class Builder {
    private NewBroadcastModule newBroadcastModule;
    private ShareModule shareModule;
    private TwitterModule twitterModule;
    private FacebookModule facebookModule;
  
    private Builder() {  
    }
  
    /**
     * Example: builder().newBroadcastModule(n).shareModule(s).build() succeeds and creates a new
     * TwitterModule and FacebookModule. Omitting shareModule throws
     * IllegalStateException("shareModule must be set").
     */
    public NewBroadcastComponent build() {  
      if (newBroadcastModule == null) {
        throw new IllegalStateException("newBroadcastModule must be set");
      }
      if (shareModule == null) {
        throw new IllegalStateException("shareModule must be set");
      }
      // Defaults are stored on the builder, so a second build() from the same builder reuses them.
      if (twitterModule == null) {
        this.twitterModule = new TwitterModule();
      }
      if (facebookModule == null) {
        this.facebookModule = new FacebookModule();
      }
      return new DaggerNewBroadcastComponent(this);
    }
  
    /**
     * A null argument fails at once with NullPointerException, so the checks in build() catch only
     * modules that were never set. Calling a setter again replaces the earlier module, and each
     * setter returns this so calls can be chained.
     */
    public Builder newBroadcastModule(NewBroadcastModule newBroadcastModule) {  
      if (newBroadcastModule == null) {
        throw new NullPointerException("newBroadcastModule");
      }
      this.newBroadcastModule = newBroadcastModule;
      return this;
    }
  
    public Builder shareModule(ShareModule shareModule) {  
      if (shareModule == null) {
        throw new NullPointerException("shareModule");
      }
      this.shareModule = shareModule;
      return this;
    }
  
    public Builder twitterModule(TwitterModule twitterModule) {  
      if (twitterModule == null) {
        throw new NullPointerException("twitterModule");
      }
      this.twitterModule = twitterModule;
      return this;
    }
  
    public Builder facebookModule(FacebookModule facebookModule) {  
      if (facebookModule == null) {
        throw new NullPointerException("facebookModule");
      }
      this.facebookModule = facebookModule;
      return this;
    }
  }
}
