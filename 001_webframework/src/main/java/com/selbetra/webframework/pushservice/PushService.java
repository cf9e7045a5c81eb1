/*
 * Holds the one endpoint store and message store that all push code shares through static
 * accessors, plus the flag deciding whether push connections need an existing session.
 */
package com.selbetra.webframework.pushservice;

import com.selbetra.webframework.pushservice.endpoints.EndPointsStore;
import com.selbetra.webframework.pushservice.io.MessagesIOSubsystem;
import com.selbetra.webframework.pushservice.messages.MessagesStore;

public class PushService {
	public static int RUNNING = 0;
	public static int STOPPED = 1;
	public static int PAUSED = 2;

	static EndPointsStore endPointsStore = new EndPointsStore();
	static MessagesStore messagesStore = new MessagesStore();
	static final int DEF_NUM_THREADS = 2;
	static boolean onExistingSession = true;
	/**
	 * Static fields initialize top to bottom, so this must stay after both stores, or its worker
	 * threads would start with null stores.
	 */
	static MessagesIOSubsystem messagesIOSubsystem = new MessagesIOSubsystem(endPointsStore, messagesStore, DEF_NUM_THREADS ); 
	
	public static EndPointsStore getEndPointsStore() {
		return endPointsStore;
	}
	
	public static MessagesStore getMessagesStore()	{
		return messagesStore;
	}
	
	public static void setOnExistingSession(boolean b)	{
		onExistingSession = b;
	}
	
	/**
	 * @return true if push endpoints are only accepted on an already existing session
	 */
	public static boolean onExistingSession()	{
		return onExistingSession;
	}
}
