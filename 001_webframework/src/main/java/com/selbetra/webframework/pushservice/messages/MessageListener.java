package com.selbetra.webframework.pushservice.messages;

/**
 * 
 * A message has been added, removed or delivered to a Messages
 * 
 * <p>
 * @see Message
 * 
 * @see Messages
 */
public interface MessageListener {
	/**
	 * add a message to messages
	 * 
	 * @param message
	 */
	public void added(Message message, Object context);

	/**
	 * remove a message from messages.
	 * 
	 * @param message
	 */
	public void removed(Message message, Object context);

	/**
	 * message has been sent directly or by Messages. Could be partially sent.
	 * 
	 * @param message
	 */
	public void delivered(Message message, Object context);

}
