/*
 * Mutable, serializable list row for one responding person: id, first and last name, age kept as
 * text, distance and an int timestamp, plus a contact flag. Its Item flags mark it as a list-view
 * row only.
 */
package com.evtetia.groupup.beans;

import com.evtetia.groupup.interfaces.Item;

import java.io.Serializable;

public class ResponseItem implements Item, Serializable {
    String id, firstName, lastName, age;
    /**
     * A whole int, unlike the long timestamps of the other row types; the constructor always
     * replaces the 0 default.
     */
    int timestamp = 0;
    double distance;
    /**
     * Not a constructor argument, so it stays false until setIsContact is called.
     */
    boolean isContact = false;

    public ResponseItem(String id, String firstName, String lastName, String age, double distance, int timestamp){
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.age = age;
        this.distance = distance;
        this.timestamp = timestamp;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Joins first and last name with one space; Java string concatenation turns a null part into
     * the text null, so firstName "X" with a null last name gives "X null".
     */
    public String getName(){
        return firstName + " " + lastName;
    }

    public void setFirstName(String name) {
        this.firstName = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getAge() {
        return age;
    }

    public double getDistance(){
        return distance;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setIsContact(boolean isContact) {
        this.isContact = isContact;
    }

    public boolean isContact() {
        return isContact;
    }

    public boolean isSection() {
        return false;
    }

    @Override
    public boolean isSectionWithToggle() {
        return false;
    }

    @Override
    public boolean isListview() {
        return true;
    }

    @Override
    public boolean isDismissableHeader() {
        return false;
    }

    @Override
    public boolean isGridview() {
        return false;
    }

    public int getTimestamp(){
        return timestamp;
    }
}
