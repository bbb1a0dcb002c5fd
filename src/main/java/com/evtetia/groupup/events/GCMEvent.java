/*
 * Contract for GCM events: an action string plus the message's extras Bundle.
 */
package com.evtetia.groupup.events;

import android.os.Bundle;

public interface GCMEvent {
	public String getGuAction();
	public Bundle getExtras();
}
