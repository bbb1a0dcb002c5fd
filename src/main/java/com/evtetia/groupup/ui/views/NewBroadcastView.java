/*
 * Declares the calls a new broadcast screen must handle: its action button, loading phrases,
 * progress and toast messages, and creation success.
 */
package com.evtetia.groupup.ui.views;

import com.evtetia.groupup.models.Phrase;
import com.evtetia.groupup.ui.views.base.BaseView;

import java.util.List;

public interface NewBroadcastView extends BaseView, NetworkStateView {

    void setUpComponent();

    /**
     * Lets the screen turn its action button off or on.
     */
    void setFABEnabled(boolean enable);

    void onPhrasesLoaded(List<Phrase> phrases);

    void showPhrasesProgress(boolean show);

    void showProgress(boolean show);

    void showToast(String message);

    /**
     * Receives a message string once the new item has been created.
     */
    void onGroupUpCreated(String message);
}
