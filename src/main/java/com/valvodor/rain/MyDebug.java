/*
 * Holds a single compile-time flag, LOG, fixed at false.
 */
package com.valvodor.rain;

public class MyDebug {
    public static final boolean LOG = false;
}
