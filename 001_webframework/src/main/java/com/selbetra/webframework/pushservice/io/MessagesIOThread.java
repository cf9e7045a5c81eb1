package com.selbetra.webframework.pushservice.io;

import com.selbetra.webframework.pushservice.endpoints.EndPoint;
import com.selbetra.webframework.pushservice.endpoints.EndPointsStore;
import com.selbetra.webframework.pushservice.messages.IllegalCheckinException;
import com.selbetra.webframework.pushservice.messages.Messages;
import com.selbetra.webframework.pushservice.messages.MessagesStore;

import java.io.IOException;

/**
 * Takes messages from the messages store and sends them to the endpoint 
 * in json format : { messages : [ ] } 
 * 
 */
public class MessagesIOThread implements Runnable {
	MessagesStore messagesStore = null;
	EndPointsStore endPointsStore = null;
	/**
	 * Shared by all instances; the increment runs under the store's lock, so each thread gets a
	 * distinct number and a distinct by name, which is its checkout owner.
	 */
	static int threadNum = 0;
	int curThreadNum = 0;
	String by="MessagesIOThread";
	volatile boolean stop = false;
	boolean stopped = false;
	
	public MessagesIOThread( MessagesStore msgsStore, EndPointsStore endPointsStore )	{
		this.messagesStore = msgsStore;
		this.endPointsStore = endPointsStore;
		
		synchronized(messagesStore)	{
			curThreadNum = threadNum;
			threadNum++;
			by += curThreadNum;
		}
 	}
	
	@Override
	public void run() {
		Messages m = null;
		
		while(!stop)	{
			try	{
				// Does not wait if the chosen messages are checked out elsewhere, since the scan
				// holds the store's lock; null means nothing to send or held elsewhere.
				m = messagesStore.checkoutNextMessagesWithEndPoint(by, false, 0);
				
				if( m != null )	{
					String payload = m.getMessagesPayload();
					String id = m.getForId();
					
					System.out.println( by + "Pushing messages for client id : " + m.getForId() );
					System.out.println("Payload : " + payload);
					
					EndPoint pep = endPointsStore.getEndPoint(id);
					
					// Without an endpoint the messages stay in the store and m stays set, so
					// finally checks them in for a later round.
					if( pep != null )	{
						pep.writeAndFlush(payload, "application/json");
						m.delivered();
						// m is cleared after removal, so finally does not check in a group no
						// longer in the store.
						messagesStore.removeMessages(id);
						m = null;
					}
				}
				else	{
					// We don't have any message to process. Sleep and then again try
					System.out.println( by + " : No messages to process. Sleeping for " + ( MessagesIOSubsystem.THSLEEPTIME/1000 ) + " seconds");
					try {
						Thread.sleep(MessagesIOSubsystem.THSLEEPTIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}	
			}
			catch(IOException e)	{
				System.out.println("Error in IO from MessagesIOThread : " + by );
			}
			finally {
				// Any group still held, including after an IOException, is checked in so other
				// threads can take it.
				if( m != null )	{
					try {
						messagesStore.checkinMessages(m, by);
					} catch (IllegalCheckinException e) {
						e.printStackTrace();
					}
				}
				
				m = null; // Select a new one at every round
			}
		}
		
		stopped = true;
	}
	
	public void stop()	{
		stop = true;
	}
	

}
