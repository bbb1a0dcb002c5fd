package com.evtetia.groupup.constants;

/**
 * Class that has all the permission constants used throughout the whole application
 */
public class Permissions {

    /**
     * Request code for the contacts permission prompt; the permission result carries it back.
     */
    public static final int REQUEST_CONTACTS_PERMISSION = 234;


}
