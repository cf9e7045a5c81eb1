/*
 * Runs a pool of MessagesIOThread workers, each on its own Thread, all sharing one EndPointsStore
 * and one MessagesStore. ioThreads and ioWorkers are parallel lists kept aligned by index. Every
 * method is synchronized, so starting, stopping and pruning never interleave. The constructor
 * starts the first numThreads workers.
 */
package com.selbetra.webframework.pushservice.io;

import com.selbetra.webframework.pushservice.endpoints.EndPointsStore;
import com.selbetra.webframework.pushservice.messages.MessagesStore;

import java.util.ArrayList;

public class MessagesIOSubsystem
{
	/**
	 * Pause in milliseconds that each worker sleeps after finding no messages.
	 */
	public final static int THSLEEPTIME = 2500;
	EndPointsStore endPointsStore;
	MessagesStore messagesStore;
	ArrayList<Thread> ioThreads = new ArrayList<Thread>(5);
	/**
	 * The worker of each thread in ioThreads, at the same index, so stopThreads can stop it.
	 */
	ArrayList<MessagesIOThread> ioWorkers = new ArrayList<MessagesIOThread>(5);
	
	public MessagesIOSubsystem(EndPointsStore endPointsStore, MessagesStore messagesStore, int numThreads)
	{
		this.endPointsStore = endPointsStore;
		this.messagesStore = messagesStore;
		addThreads(numThreads);
	}
	
	/**
	 * Counts only live threads, so workers that have stopped but are not yet pruned are left out.
	 */
	public synchronized int getNumThreads()
	{
		int num = 0;
		Thread t = null;
		for(int i =0 ; i<ioThreads.size(); i++)
		{
			t = ioThreads.get(i);
			if(t.isAlive())
				num++;
		}
		
		return num;
	}
	public synchronized void addThreads(int num)
	{
		for(int i=0;i<num;i++)
		{
			MessagesIOThread ioWorker = new MessagesIOThread(messagesStore, endPointsStore);
			Thread ioThread = new Thread(ioWorker);
			ioThread.start();
			ioThreads.add(ioThread);
			ioWorkers.add(ioWorker);
		}
		// Also prunes threads that ended earlier.
		cleanupThreads();
	}
	
	public synchronized void stopThreads(int num)
	{
		// Stops the first num workers in list order; a num larger than the pool stops them all.
		for(int i=0;i<num;i++)
		{
			if(i >= ioThreads.size())
				break;

			// The thread ends after its current pass and is pruned once it is no longer alive.
			ioWorkers.get(i).stop();
		}
		
		cleanupThreads();
	}
	
	public synchronized void cleanupThreads()
	{
		Thread t = null;
		for(int i =0 ; i<ioThreads.size(); )
		{
			t = ioThreads.get(i);
			if(!t.isAlive())
			{
				// Removes from both lists at the same position to keep them aligned, and leaves i
				// unchanged because the next entry shifts down into slot i.
				ioThreads.remove(t);
				ioWorkers.remove(i);
			}
			else
			{
				i++;
			}
		}
	}
}
