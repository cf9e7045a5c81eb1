/*
 * Holds the ordered message list for one client id and forwards add, remove and delivery events to
 * each Message; MessagesStore creates, checks out and removes these groups, and the IO thread
 * turns one into a single payload.
 */
package com.selbetra.webframework.pushservice.messages;

import java.util.ArrayList;

/**
 *  Messages is a bean which holds an array of messages
 *  for one client id.
 * 
 * @see MessagesStore
 */
public class Messages {
	ArrayList<Message> messages = null;
	String forId = null;
	
	public Messages()	{
		messages = new ArrayList<Message>(3);
	}
	
	
	public void addMessage( Message message )	{
		messages.add(message);
		message.added();
	}
	
	public void removeMessage( Message message )	{
		messages.remove(message);
		message.removed();
	}
	
	/**
	 * 
	 * Called by store
	 * 
	 */
	public void removed()	{
		Message m = null;
		for( int i = 0; i < messages.size(); i++ )	{
			m = messages.get(i);
			m.removed();
		}
	}
	
	public void delivered()	{
		Message m = null;
		for( int i = 0; i < messages.size(); i++ )	{
			m = messages.get(i);
			m.delivered();
		}
	}
	
	public Message getMessage(int i) { 
		// An out-of-range index gives null rather than throwing.
		if( i < 0 || i >= messages.size() )	{
			return null;
		}
		return messages.get(i);
	}
	
	public int size()	{
		return messages.size();
	}
	
	public String getMessagesPayload()	{
		// With payloads A and B this yields "{messages : [ A,B] }"; with no messages, "{messages :
		// [ ] }".
		String messagesPayload = "{messages : [ ";
		for( int i = 0; i < this.size(); i++ )	{
			if( i > 0 ) messagesPayload += ",";
			Message m = this.getMessage(i);
			messagesPayload += m.getPayload();
		}
		messagesPayload += "] }";
		return messagesPayload;
	}


	public String getForId() {
		return forId;
	}


	public void setForId(String forId) {
		this.forId = forId;
	}

}
