package com.selbetra.webframework.pushservice.io;

import com.selbetra.webframework.pushservice.endpoints.EndPointsStore;
import com.selbetra.webframework.pushservice.messages.MessagesStore;

import java.util.ArrayList;

/**
 * Subsystem in charge of doing Input / output for messages to be sent to the 
 * registered endpoints
 * 
 *
 */
public class MessagesIOSubsystem {
	/**
	 * 10000 ms = 10 s pause for an IO thread that found nothing to send.
	 */
	public static final int THSLEEPTIME = 10000;
	
	EndPointsStore endPointsStore;
	MessagesStore messagesStore;
	/**
	 * Grows past 5 as needed; cleanupThreads drops finished threads.
	 */
	ArrayList<Thread> ioThreads = new ArrayList<Thread>(5);
	/**
	 * The worker of each thread in ioThreads, at the same index, so stopThreads can stop it.
	 */
	ArrayList<MessagesIOThread> ioWorkers = new ArrayList<MessagesIOThread>(5);
	
	public MessagesIOSubsystem(EndPointsStore endPointsStore, MessagesStore messagesStore, int numThreads)	{
		this.endPointsStore = endPointsStore;
		this.messagesStore = messagesStore;
		addThreads(numThreads);
	}
	
	/**
	 * Counts only live threads, even if finished ones are still listed.
	 */
	public synchronized int getNumThreads()	{
		int num = 0;
		Thread t = null;
		
		for( int i = 0; i < ioThreads.size(); i++ )	{
			t = ioThreads.get(i);
			
			if( t.isAlive() )	{
				num++;
			}
		}
		
		return num;
	}
	
	/**
	 * Each thread gets its own MessagesIOThread and starts at once; finished threads are pruned
	 * afterwards.
	 */
	public synchronized void addThreads( int num )	{
		for( int i = 0; i < num; i++ )	{
			MessagesIOThread ioWorker = new MessagesIOThread(messagesStore, endPointsStore);
			Thread ioThread = new Thread(ioWorker);
			ioThread.start();
			ioThreads.add(ioThread);
			ioWorkers.add(ioWorker);
		}
		cleanupThreads();
	}
	
	public synchronized void stopThreads( int num )	{
		for( int i = 0; i < num && i<ioThreads.size(); i++ )	{
			// The thread ends after its current pass and is pruned once it is no longer alive.
			ioWorkers.get(i).stop();
		}
		cleanupThreads();
	}
	
	public synchronized void cleanupThreads()	{
		Thread t = null;
		// The index advances only when nothing was removed, because a removal shifts the next
		// thread into slot i.
		for( int i = 0; i < ioThreads.size(); )	{
			t = ioThreads.get(i);
			
			if( !t.isAlive() )	{
				ioThreads.remove(t);
				ioWorkers.remove(i);
			}
			else
				i++;
		}
	}
}
