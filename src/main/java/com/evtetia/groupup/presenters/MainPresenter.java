/*
 * Extends BasePresenter with calls for fetching new comments of a status, optionally updating
 * those shown, updating a status with an optional listener, and registering for GCM.
 */
package com.evtetia.groupup.presenters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evtetia.groupup.presenters.base.BasePresenter;
import com.evtetia.groupup.ui.activities.GroupUpMain;

public interface MainPresenter extends BasePresenter {
  public void fetchNewComments(long statusId);
  public void fetchNewComments(long statusId, boolean updateCurrentComments);
  public void updateStatus(long statusId);
  public void updateStatus(@NonNull long statusId, @Nullable GroupUpMain.StatusUpdateListener listener);
  public void registerGCM();
}
