/*
 * Stand-in for the Facebook SDK's HttpMethod: the Graph method the app uses.
 */
package com.facebook;

/**
 * The SDK's POST and DELETE are absent.
 */
public enum HttpMethod {
    GET
}
