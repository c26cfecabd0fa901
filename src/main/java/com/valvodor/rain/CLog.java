/*
 * Declares an empty public class CLog with no fields or methods.
 */
package com.valvodor.rain;

public class CLog {
}
