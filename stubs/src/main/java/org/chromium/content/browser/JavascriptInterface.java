/*
 * Stand-in for the browser engine's (the project's Chromium content layer fork) annotation that
 * marks the methods a Java object exposes to pages.
 */
package org.chromium.content.browser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
