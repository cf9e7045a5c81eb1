/*
 * Holds an ordered list of Message objects for one id and forwards lifecycle hooks to them. Adding
 * or removing calls each message's added or removed hook, while the clear methods drop entries
 * silently. delivered() notifies every held message, and getMessagesPayload joins all payloads
 * into one JSON-style envelope.
 */
package com.selbetra.webframework.pushservice.messages;

import java.util.ArrayList;

public class Messages {

	ArrayList<Message> messages = null;
	String forId = null;
	
	public Messages(){
		messages = new ArrayList<Message>(3);
	}
	
	public void addMessage(Message message){
		messages.add(message);
		message.added();
	}
	
	public void removeMessage(Message message){
		messages.remove(message);
		message.removed();
	}
	
	public void removeAllMessages(){
		Message m = null;
		for(int i=0;i<messages.size();i++){
			m = messages.get(i);
			m.removed();
		}
		messages.clear();
	}
	
	/**
	 * Clear the message without calling removed listener.
	 * @param message
	 */
	public void clearMessage(Message message){
		messages.remove(message);
	}
	
	/**
	 * Clear all messages without calling removed listener.
	 */
	public void clearAllMessages(){
		messages.clear();
	}
	
	public void delivered(){
		Message m = null;
		for(int i=0;i<messages.size();i++){
			m = messages.get(i);
			m.delivered();
		}
	}
	
	public Message getMessage(int i){
		if( i>=0 && i<messages.size() ){
			return messages.get(i);
		}else {
			return null;
		}
	}
	
	public int size(){
		return messages.size();
	}
	
	public String getMessagesPayload(){
		// With no messages the result is the envelope around an empty array; payloads A and B give
		// A,B inside the brackets.
		String messagesPayload = "{\"messages\" : [ ";
		for(int i=0;i<size();i++){
			if( i>0 ){
				messagesPayload += ",";
			}
			Message m = getMessage(i);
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
