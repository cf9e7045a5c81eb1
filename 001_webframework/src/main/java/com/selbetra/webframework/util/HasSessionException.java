package com.selbetra.webframework.util;

/** Throws when someone tries to create a session and there is a session */
public class HasSessionException extends Exception {

}
