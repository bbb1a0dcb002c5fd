/*
 * Marks a string request body as JSON by overriding only the MIME type that TypedString reports;
 * the body itself is passed on unchanged.
 */
package com.evtetia.groupup.utils;

import retrofit.mime.TypedString;

/**
 * A JSON request body for Retrofit: the string is sent as UTF-8 with the application/json type.
 */
public class TypedJsonString extends TypedString {

    public TypedJsonString(String body) {
        super(body);
    }

    @Override
    public String mimeType() {
        return "application/json";
    }
}
