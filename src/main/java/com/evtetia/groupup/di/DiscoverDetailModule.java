/*
 * Holds a detail view, a status id, a sender id and two flags given at construction, and binds the
 * view, the id, the sender and the current flag for injection. The presenter is built from the
 * view and the status id alone, both resolved back through this module's own bindings.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.presenters.DiscoverDetailPresenter;
import com.evtetia.groupup.presenters.DiscoverDetailPresenterImpl;
import com.evtetia.groupup.ui.views.DiscoverDetailView;

import dagger.Module;
import dagger.Provides;

@Module
public class DiscoverDetailModule {

    DiscoverDetailView detailView;
    long statusId;
    String senderId;
    boolean isCurrent;
    boolean isPublic;

    public DiscoverDetailModule(DiscoverDetailView detailView, long statusId, String senderId,
                                boolean isCurrent, boolean isPublic) {
        this.detailView = detailView;
        this.statusId = statusId;
        this.senderId = senderId;
        this.isCurrent = isCurrent;
        this.isPublic = isPublic;
    }

    @Provides
    public long provideStatusId() {
        return statusId;
    }

    @Provides
    public String provideSenderId() {
        return senderId;
    }

    @Provides
    public boolean provideIsCurrent() {
        return isCurrent;
    }

    @Provides
    public DiscoverDetailView provideDiscoverDetailView() {
        return detailView;
    }

    @Provides
    public DiscoverDetailPresenter provideDiscoverDetailPresenter(DiscoverDetailView detailView,
                                                                  long statusId) {
        // A new presenter is made on each call, and since both arguments come from this module's
        // bindings, they are the view and id passed to the constructor.
        return new DiscoverDetailPresenterImpl(detailView, statusId);
    }
}
