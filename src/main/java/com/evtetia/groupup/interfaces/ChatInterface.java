/*
 * Two boolean queries a chat entry answers to say which kind it is.
 */
package com.evtetia.groupup.interfaces;

public interface ChatInterface {
    boolean isMessage();
    boolean isUpdate();
}
