/*
 * Presenter contract for a discover detail screen, offering only a like action.
 */
package com.evtetia.groupup.presenters;

import com.evtetia.groupup.presenters.base.BasePresenter;

public interface DiscoverDetailPresenter extends BasePresenter {
    public void onLikePressed();
}
