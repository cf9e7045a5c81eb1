/*
 * Worker loop that delivers queued messages. On each pass it checks out, under its own name, the
 * next Messages that has an endpoint, looks up the client's EndPoint by the messages' id, writes
 * the payload as application/json, marks it delivered and removes it from the store. When nothing
 * is waiting it sleeps for MessagesIOSubsystem.THSLEEPTIME ms. Messages that could not be
 * delivered, because no endpoint was found or the write threw an IOException, are checked back in
 * so a later pass can retry them. stop() sets a flag that ends the loop once the current pass
 * finishes.
 */
package com.selbetra.webframework.pushservice.io;

import com.selbetra.webframework.log.Log;
import com.selbetra.webframework.pushservice.endpoints.EndPoint;
import com.selbetra.webframework.pushservice.endpoints.EndPointsStore;
import com.selbetra.webframework.pushservice.messages.IllegalCheckinException;
import com.selbetra.webframework.pushservice.messages.Messages;
import com.selbetra.webframework.pushservice.messages.MessagesStore;

import java.io.IOException;

public class MessagesIOThread implements Runnable
{
	MessagesStore messagesStore = null;
	EndPointsStore endPointsStore = null;
	static int threadNum = 0;
	int curThreadNum = 0;
	String by = "MessagesIOThread";
	/**
	 * Volatile so the loop sees a stop() call made from another thread.
	 */
	volatile boolean stop = false;
	/**
	 * Set only after the loop has exited.
	 */
	boolean stopped = false;
	
	long count = 0;
	
	Log ioThreadLog = Log.getLogger("com.selbetra.webframework.pushservice.iothread");
	
	public MessagesIOThread(MessagesStore msgsStore, EndPointsStore endPointsStore)
	{
		messagesStore = msgsStore; 
		this.endPointsStore = endPointsStore;
		// threadNum is static. The class's lock makes numbering unique among all workers, and the
		// IO loop never holds it while it waits for PushService. Example: the third one gets
		// by = "MessagesIOThread2".
		synchronized(MessagesIOThread.class)
		{
			curThreadNum = threadNum;
			threadNum++;
			by = by + curThreadNum;
		}
	}
	
	public void run()
	{
		Messages m = null;
		while(!stop)
		{
			try
			{
				m = messagesStore.checkoutNextMessagesWithEndPoint(by, false, 0L);
				if(m != null)
				{
					String payload = m.getMessagesPayload();
					String id = m.getForId();
					ioThreadLog.debug(by + "Pushing messages for client id : " +  m.getForId());
					ioThreadLog.debug("Payload : " + payload);
					EndPoint pep = endPointsStore.getEndPoint(id);
					// With no endpoint, m stays set and the finally block checks it back in.
					if(pep != null)
					{
						pep.writeAndFlush(payload, "application/json");
						m.delivered();
						messagesStore.removeMessages(id,false);
						// Cleared so that the finally block does not check in messages that were
						// already delivered.
						m = null;
					}
				}
				else
				{
					count ++;
					// Logs once every 10 idle passes, at RunCount 10, 20 and so on.
					if(count % 10 == 0)
					{
						ioThreadLog.debug(by + " : No messages to process. Sleeping for 10 seconds. RunCount = " + count);
					}
					
					try
					{
						// An interrupt is only printed and the loop carries on, so stop() is the
						// way to end the thread.
						Thread.sleep(MessagesIOSubsystem.THSLEEPTIME);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			} 
			catch (IOException e)
			{
				// m is still set after a failed write, so the finally block returns those messages
				// to the store.
				ioThreadLog.error("Error in IO from MessagesIOThread : " + by);
			}
			finally
			{
				// Messages still held here were not delivered; hand them back to the store.
				if(m != null)
				{
					try
					{
						messagesStore.checkinMessages(m, by);
					} catch (IllegalCheckinException e)
					{
						e.printStackTrace();
					}
				}
				m = null;
			}
		}
		stopped = true;
	}
	
	public void stop()
	{
		stop = true;
	}
}
