/*
 * Stand-in for the Facebook SDK's LoginResult: what a stand-in login reports; its token is the
 * current AccessToken.
 */
package com.facebook.login;

/**
 * Unlike the SDK's, it carries nothing; read the current AccessToken instead.
 */
public class LoginResult {

    LoginResult() {
    }
}
