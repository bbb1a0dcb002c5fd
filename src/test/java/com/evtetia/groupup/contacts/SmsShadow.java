/*
 * Records every outgoing SMS in a shared list that ContactsTest reads: divideMessage cuts text
 * into pieces of up to 153 characters, and sendMultipartTextMessage joins the pieces back into one
 * Sms per call.
 */
package com.evtetia.groupup.contacts;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SmsManager as a device without a modem: Robolectric's shadow records only the last message
 * and has no divideMessage, so this one splits at 153 characters and keeps every message.
 * Registered for every test (robolectric.properties): SmsManager's default instance outlives a
 * test, and keeps the shadow it was made with.
 */
@Implements(SmsManager.class)
public class SmsShadow extends ShadowSmsManager {
    static final class Sms {
        final String to;
        final String text;

        Sms(String to, String text) {
            this.to = to;
            this.text = text;
        }
    }

    /**
     * Static because SmsManager's instance lives across tests; ContactsTest clears it before each
     * test.
     */
    static final List<Sms> sent = Collections.synchronizedList(new ArrayList<Sms>());

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        // A 400-character text gives pieces 0–153, 153–306 and 306–400; an empty text gives no
        // pieces.
        for (int i = 0; i < text.length(); i += 153) {
            parts.add(text.substring(i, Math.min(text.length(), i + 153)));
        }
        return parts;
    }

    @Override
    @Implementation
    protected void sendMultipartTextMessage(String destination, String scAddress, ArrayList<String> parts,
                                            ArrayList<PendingIntent> sentIntents,
                                            ArrayList<PendingIntent> deliveryIntents) {
        // Calling super keeps the base shadow's own record of the last message as well.
        super.sendMultipartTextMessage(destination, scAddress, parts, sentIntents, deliveryIntents);
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            text.append(part);
        }
        sent.add(new Sms(destination, text.toString()));
    }
}
