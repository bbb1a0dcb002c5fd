/*
 * Adds connected and lost-connection callbacks to a base view that also listens for network state
 * changes.
 */
package com.evtetia.groupup.ui.views;

import com.evtetia.groupup.services.NetworkStateReceiver;
import com.evtetia.groupup.ui.views.base.BaseView;

public interface NetworkStateView extends NetworkStateReceiver.NetworkStateReceiverListener, BaseView {

    void onConnected();

    void onNoConnection();
}
