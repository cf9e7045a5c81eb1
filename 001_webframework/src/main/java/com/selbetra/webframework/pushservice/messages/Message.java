package com.selbetra.webframework.pushservice.messages;

/**
 * One message for a client: its payload, and the listener that is told, with the context, when
 * the message is added, removed or delivered.
 * 
 * @see MessageListener
 * @see Messages
 */
public class Message {
	String payload = null;
	MessageListener listener = null;
	Object context = null;
	
	public Message( String payload )	{
		this(payload, null, null);
	}
	
	public Message( String payload, MessageListener listener, Object context )	{
		this.payload = payload;
		this.listener = listener;
		this.context = context;
	}
	
	public String getPayload()	{
		return payload;
	}
	
	public void added()	{
		if( listener != null ) listener.added(this, context);
	}
	
	public void removed()	{
		if( listener != null ) listener.removed(this, context);
	}
	
	public void delivered()	{
		if( listener != null ) listener.delivered(this, context);
	}
}
