/*
 * Declares a component that supplies the main view and presenter and injects them into the
 * GroupUpMain activity.
 */
package com.evtetia.groupup.di.components;

import com.evtetia.groupup.presenters.MainPresenter;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.views.MainView;

public interface MainComponent {

  MainView getMainView();

  MainPresenter getMainPresenter();

  void inject(GroupUpMain main);

}
