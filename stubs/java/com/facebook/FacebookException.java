/*
 * Stand-in for the Facebook SDK's FacebookException (AAR-only).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
