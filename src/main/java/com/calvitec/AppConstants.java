/*
 * Holds one shared constant, EMPTY_TEXT, whose value is null.
 */
package com.calvitec;

public final class AppConstants {

    public static final String EMPTY_TEXT = null;

}
