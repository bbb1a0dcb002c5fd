/*
 * A memberless annotation kept at runtime that tags components such as NewBroadcastComponent.
 */
package com.evtetia.groupup.di.scopes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ActivityScope {
}
