package com.selbetra.webframework.pushservice.messages;

import com.selbetra.webframework.pushservice.PushService;
import com.selbetra.webframework.pushservice.endpoints.EndPoint;
import com.selbetra.webframework.pushservice.endpoints.EndPointsStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 *  Class responsible to handle messages for this web service.
 *  The Messages data are kept in memory.
 *  <p>
 *  A message is specific to a user - called forid, and can be checked out by a process - called by.
 *  <p>
 *  NOTE: Checkin messages by a different user results in an error. 
 * 
 * @see Messages
 * @see MessageListener
 * 
 *
 */
public class MessagesStore {
	Map<String, Messages> store = null;	// Client id to array of messages. Synchronized, as is checkedout.
	/**
	 * Keeps ids in insertion order for the scan in checkoutNextMessagesWithEndPoint; change it
	 * together with store, under this store's lock.
	 */
	ArrayList<String> indexes = null;	// Array of client ids for indexing. Used in reading
	/**
	 * Keyed by the Messages object itself; Messages does not override equals, so lookups match by
	 * identity.
	 */
	Map<Messages,String> checkedout = Collections.synchronizedMap(new HashMap<Messages,String>(10));	// Map messages to user which has checked them out. Used in reading.
	static Object checkoutlock = new Object();
	
	public MessagesStore()	{
		store = Collections.synchronizedMap(new HashMap<String, Messages>(100));
		indexes = new ArrayList<String>(100);
	}
	
	/**
	 * Checkout the messages whose id is id
	 * <ol>
	 * <li> If no messages exist for this id, an empty Messages is created for it.
	 * <li> If messages for this id are already checked out by a different user, wait
	 * until the other user checkins them if waitForever is true, or at most waitTime
	 * milliseconds if waitForever is false.
	 * <li> If after the period the messages are still checked out return null
	 * <li> If not, checkout the messages for this user
	 * </ol>
	 * 
	 * @param id Id string for messages
	 * @param by user which wants to check out
	 * @param waitForever if true the calling thread waits until the other user which has checked it out checkin back messages
	 * @param waitTime milliseconds to wait before returning - same as Object.wait(milliseconds)
	 * @return Messages with that id or null if the wait timed out or was interrupted.
	 * 
	 */
	public Messages checkoutMessages( String id , String by, boolean waitForever, long waitTime )	{
 		Messages messages = store.get(id);
		
		// The second get under the lock keeps two callers from creating two groups for one id, so
		// the id enters indexes once.
		if( messages == null )	{	// Not found - create it under the store lock
			synchronized(this)	{
				messages = store.get(id);
				if( messages == null )	{
					messages = new Messages();
					messages.setForId(id);
					store.put(id, messages);
					indexes.add(id);
				}
			}
		}
		
		// Waits on the group's own monitor; checkinMessages notifies on the same object.
		synchronized(messages)	{
			long startTime = System.currentTimeMillis();
			while(isCheckedout(id) != null)	{
				if( !waitForever )	{
					long currentTime = System.currentTimeMillis();
				
					// Checked before each wait, against the time of entry: with waitTime 10000,
					// once 10000 ms have passed this returns null. Each wait lasts only what is left.
					if( currentTime - startTime >= waitTime )	{
						return null;
					}
				}
			
				try {
					if( waitForever ) messages.wait();
					else messages.wait(Math.max(1, startTime + waitTime - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					// An interrupt ends the wait as a timeout does, and stays set for the caller.
					e.printStackTrace();
					Thread.currentThread().interrupt();
					return null;
				}
			}
			
			// Read again after waiting: if the group was removed meanwhile, null is returned and
			// no owner is recorded.
			messages = store.get(id);
			if( messages != null )	{
				checkedout.put(messages, by);
			}
			return messages;
		}
	}
	
	/**
	 * Checkin messages if the same user has actually check out.
	 * 
	 * @param m
	 * @param by
	 * @throws IllegalCheckinException
	 */
	public void checkinMessages( Messages m, String by ) throws IllegalCheckinException	{
		// Only the owner recorded at checkout may check in, and by must not be null; checking in a
		// group not checked out throws, since byVal is then null.
		String byVal = checkedout.get(m);
		
		if( by.equals(byVal) )	{
			synchronized( m )	{
				checkedout.remove(m);
				// Wakes every waiter in checkoutMessages; each re-checks whether the group is
				// still checked out.
				m.notifyAll();
			}
		}
		else	{
			throw new IllegalCheckinException("Cannot checkin without checking out" + 
					"checkin by : " + by + ", checked out by : " + byVal );
		}
	}
	
	/**
	 * 
	 * Remove messages with id. 
	 * Assumes checked out by user.
	 * 
	 */
	public void removeMessages( String id )	{
		// Drops the group from all three maps under the store's lock; a later checkout of this id
		// creates a new empty group. Waiters on the group wake and find the id gone. An unknown id
		// only skips the notifications.
		Messages m;
		synchronized(this)	{
			m = store.get(id);
			store.remove(id);
			indexes.remove(id);
			checkedout.remove(m);
		}
		
		if( m != null ) {
			synchronized(m)	{
				m.notifyAll();
			}
			m.removed();
		}
	}
	
	/**
	 * Returns the user which has checked out the messages for id
	 * 
	 * @param id
	 * @return the user which has checked out the messages for id, or null if not checked out
	 */
	public String isCheckedout( String id )	{
		
 		// Null both for an unknown id and for a group not checked out.
 		Messages messages = store.get(id);
 		if( messages != null )	{
 			return checkedout.get(messages);
 		}
 		return null;

	}


	
	/**
	 * Test of
	 * (1) success in checking out messages for an id
	 * (2) failure in checking out messages for an id by a user while it was checked out by a different user
	 * (3) checking out again after checkin
	 * 
	 * @param args
	 */
	public static void main(String[] args)	{
		MessagesStore msgsStore = new MessagesStore();
		
		// Checkout a message for user
		Messages m1 = msgsStore.checkoutMessages("id1", "user1", true, 1000);
		
		// Do some modifications
		m1.addMessage(new Message("{ type : 'info', msg : 'Hello user' }"));
		m1.addMessage(new Message("{ type : 'info', msg : 'New promotion PRO1' }"));
		
		// Checkout another message for another user
		msgsStore.checkoutMessages("id2", "user2", true, 1000);
		
		// Verify that the User 1 has checked out the messages for id1
		String by1 = msgsStore.isCheckedout("id1");
		
		if( by1 != null )	{
			System.out.println("Message for id1 is checkout out by " + by1);
		}
		
		// Verify that the User 2 has checked out the messages for id2
		String by2 = msgsStore.isCheckedout("id2");
		
		if( by2 != null )	{
			System.out.println("Message for id2 is checkout out by " + by2);
		}
		
		
		// Now check that another user is properly blocked for 10 seconds
		System.out.println("Trying to checkout m1. Will wait for 10000 ms");
		System.out.println(new Date());
		
		// Expected to return null after about 10 s, because user1 still holds id1.
		Messages m = msgsStore.checkoutMessages("id1", "user3", false, 10000);
		
		System.out.println(new Date());
		
		if( m == null ) System.out.println("Failed to checkout m1");
		else System.out.println("ERROR : checkout m1 proceeded, even though it is checked out by user1!!!");
		
		// Now checkin the messages by user1, then attempt to checkout again by user3
		try {
			msgsStore.checkinMessages(m1, "user1");
			System.out.println("checkin of m1 by user1 completed");
		} catch (IllegalCheckinException e) {
			System.out.println("user1 cannot checkin m1");
			e.printStackTrace();
		}
		
		
		// After the checkin this returns at once and prints the two messages added above.
		m = msgsStore.checkoutMessages("id1", "user3", false, 10000);

		if( m == null ) System.out.println("ERROR : Failed to checkout m1");
		else {
			System.out.println("checkout m1 done");
			System.out.println("Message :");
			System.out.println(m.getMessagesPayload());
		}
	}
	
	/**
	 * 
	 * Returns the next messages in the store and with 
	 * an endpoint registered to it
	 * 
	 * @param by
	 * @param waitForever
	 * @param waitTime
	 * @return the checked out messages, or null if there are none
	 */
	public synchronized Messages checkoutNextMessagesWithEndPoint( String by, boolean waitForever, long waitTime )	{
		// Runs under this store's lock, the same lock used when a group is created and removed,
		// and any checkout wait happens while holding it, so the IO threads ask for none.
		EndPointsStore endPointsStore = PushService.getEndPointsStore();
		Messages m = null;
		EndPoint pep = null;
		int idx = 0;
		
		// An empty store returns null, and the IO thread then sleeps.
		if( indexes.size() == 0 )	{
			return null;
		}
		
		// The scan stops at the first id that has an endpoint, even if its checkout timed out and
		// m is null.
		for( ; m == null && pep == null && idx < indexes.size(); idx++ )	{
			String id = indexes.get(idx);
			pep = endPointsStore.getEndPoint(id);
			if( pep != null ) m = this.checkoutMessages(id, by, waitForever, waitTime);
		}
		
		return m;
	}


}
