/*
 * Tracks the current LoadContacts task in a static field behind a lazily created singleton.
 * uploadContacts starts a new task only when none has been made or the last one has stopped
 * running. checkNewContacts and isContactsLoaded read that same running state, so a check for new
 * contacts is skipped while an upload runs.
 */
package com.evtetia.groupup.utils;

import android.content.Context;

import com.evtetia.groupup.tasks.CheckNewContactsTask;
import com.evtetia.groupup.tasks.LoadContacts;
import com.evtetia.groupup.ui.base.RxActivity;

public class ContactUtil {

    private static ContactUtil contactUtil;
    private static LoadContacts loadContactsTask;

    private ContactUtil() {
    }

    public static ContactUtil getInstance() {
        if (contactUtil == null) {
            contactUtil = new ContactUtil();
        }

        return contactUtil;
    }

    /**
     * A call made while a task runs is ignored, and its arguments are dropped.
     */
    public void uploadContacts(RxActivity context, String activityString) {
        if (loadContactsTask == null) {
            loadContactsTask = new LoadContacts();
            loadContactsTask.execute(context, activityString);

        } else if (!loadContactsTask.isRunning()) {
            loadContactsTask = new LoadContacts();
            loadContactsTask.execute(context, activityString);
        }
    }

    public void checkNewContacts(Context context) {
        if (loadContactsTask == null || !loadContactsTask.isRunning()) {
            CheckNewContactsTask.getNewContacs(context);
        }
    }

    public boolean isContactsLoaded() {
        return loadContactsTask == null || !loadContactsTask.isRunning();
    }


}
