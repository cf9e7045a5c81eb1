/*
 * Thrown by SessionHelper when the session object is set or read without a session.
 */
package com.selbetra.webframework.util;

public class NoSessionException extends Exception {
}
