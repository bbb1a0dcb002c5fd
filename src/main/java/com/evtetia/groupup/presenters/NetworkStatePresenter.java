/*
 * Presenter contract for screens that follow connectivity, adding a query for the current
 * connection state.
 */
package com.evtetia.groupup.presenters;

import com.evtetia.groupup.presenters.base.BasePresenter;

public interface NetworkStatePresenter extends BasePresenter{

    boolean isConnected();

}
