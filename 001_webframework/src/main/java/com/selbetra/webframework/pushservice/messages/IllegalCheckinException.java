/*
 * Thrown when a check-in comes from someone other than the holder.
 */
package com.selbetra.webframework.pushservice.messages;

public class IllegalCheckinException extends Exception {
	public IllegalCheckinException(String message)	{
		super(message);
	}
}
