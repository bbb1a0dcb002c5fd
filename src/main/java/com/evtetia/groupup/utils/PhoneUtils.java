/*
 * A single pure string function with no state and no lookups, so the country prefix is inferred
 * from digit counts alone.
 */
package com.evtetia.groupup.utils;

/**
 * Phone number forms shared with the server.
 */
public class PhoneUtils {

    /**
     * Brings an address-book number into the form the server uses for phone numbers (the key of
     * contacts_table and the phone_number of new users): digits only, international, without "+"
     * or a leading "00". A number shorter than the user's own is taken as a national number of the
     * user's country: its trunk zeros are dropped and the user's country prefix (the leading digits
     * of the own number the local part does not cover, 1 to 3 digits) is put in front. For example
     * own "15551234567" and contact "(555) 987-6543" give "15559876543"; own "447700900123" and
     * contact "07700 900456" give "447700900456". Already normalised numbers come back unchanged.
     *
     * @param ownPhone     the user's own number (UserUtil.phoneNumber), may be null
     * @param contactPhone the contact's number, with or without formatting
     */
    public static String normalizeContactPhoneNumber(String ownPhone, String contactPhone) {
        if (contactPhone == null) {
            return null;
        }
        String number = contactPhone.replaceAll("[^0-9]", "");
        // The international "00" prefix is stripped at once, even when the user's own number is
        // unknown: "0044 7700 900456" gives "447700900456".
        if (number.startsWith("00")) {
            return number.substring(2);
        }
        if (ownPhone == null) {
            return number;
        }
        String own = ownPhone.replaceAll("[^0-9]", "");
        // Numbers as long as the user's own or longer count as already international, so "+44 7700
        // 900456" becomes "447700900456" here.
        if (number.isEmpty() || number.length() >= own.length()) {
            return number;
        }
        String national = number.replaceFirst("^0+", "");
        int prefixLength = own.length() - national.length();
        // A number of only zeros, or one that leaves no room for a 1 to 3 digit prefix, comes back
        // as digits only. For example, with a 12-digit own number, "12345" would need a prefix of
        // 7 digits.
        if (national.isEmpty() || prefixLength < 1 || prefixLength > 3) {
            return number;
        }
        return own.substring(0, prefixLength) + national;
    }
}
