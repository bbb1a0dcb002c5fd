/*
 * Carries a GCM extras Bundle with an action chosen by the caller; unlike the other events,
 * getGuAction returns whatever was passed, null included.
 */
package com.evtetia.groupup.events;

import android.os.Bundle;

public class NoEvent implements GCMEvent {

	public Bundle payload;
	public String guAction;

	public NoEvent(Bundle extras, String guAction) {
		payload = extras;
		this.guAction = guAction;
	}

	@Override
	public String getGuAction() {
		return guAction;
	}

	@Override
	public Bundle getExtras() {
		return payload;
	}
}
