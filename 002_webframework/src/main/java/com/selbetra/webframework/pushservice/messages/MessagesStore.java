package com.selbetra.webframework.pushservice.messages;

import com.selbetra.webframework.log.Log;
import com.selbetra.webframework.pushservice.PushService;
import com.selbetra.webframework.pushservice.endpoints.EndPoint;
import com.selbetra.webframework.pushservice.endpoints.EndPointsStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps an id to its Messages and lends each Messages to one named holder at a time. indexes keeps
 * ids in creation order for checkoutNextMessagesWithEndPoint.
 */
public class MessagesStore {

	// Both maps are synchronized, since request and IO threads read and change them at once;
	// indexes is changed and read under this store's lock only.
	Map<String,Messages> store = null;
	ArrayList<String> indexes = null;
	
	Map<Messages,String> checkedout = Collections.synchronizedMap(new HashMap<Messages, String>(10));	
	static Object checkoutlock = new Object(); 
	
	Log messagesStoreLog = Log.getLogger("com.selbetra.webframework.pushservice.messagesstore");

	
	public MessagesStore(){
		store = Collections.synchronizedMap(new HashMap<String, Messages>(100));
		indexes = new ArrayList<String>(100);
	}
	
	public Messages checkoutMessages(String id,String by,boolean waitForever, long waitTime){
				
		// Creates the Messages on first request. The second lookup inside the lock keeps two
		// callers from each creating one for the same id.
		Messages messages = store.get(id);
		if( messages == null ){
			synchronized(this){
				messages = store.get(id);
				if( messages == null ){
					messages = new Messages();
					messages.setForId(id);
					store.put(id, messages);
					indexes.add(id);
				}
			}
		}
		
		// Waiting here and notifyAll in checkinMessages use the same Messages object as monitor,
		// so a checkin wakes the waiters.
		synchronized(messages){			
			long startTime = System.currentTimeMillis();
			boolean contention = false;
			while( isCheckedout(id) != null ){
				contention = true;
				if( waitForever == false ){
					messagesStoreLog.debug("Contention for Messages for endpoint : " + id + " Requested by " + by + ". Waiting for " + waitTime + "ms");
					// When waitForever is false and waitTime is 0, a held id returns null at once.
					if( waitTime == 0 ){
						return null;
					}else{
						long currentTime = System.currentTimeMillis();
						// Elapsed time is checked after each wake-up, and each wait lasts only
						// what is left of waitTime, so the total stays near waitTime.
						if( currentTime - startTime >= waitTime ){
							return null;
						}
					}
				}
				try {	
					if(waitForever){
						messages.wait();
					}else{
						messages.wait(Math.max(1, startTime + waitTime - System.currentTimeMillis()));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt ends the wait as a timeout does, and stays set for the caller.
					Thread.currentThread().interrupt();
					return null;
				}
				messagesStoreLog.debug("Trying to checkout Messages for endpoint : " + id + " Requested by " + by);
			}		
			// The map is read again because removeMessages may have dropped the id while this
			// thread waited. Then null is returned and no holder is recorded.
			messages = store.get(id);
			if( messages != null ){
				checkedout.put(messages, by);
			}			
			long endTime = System.currentTimeMillis();
			if(contention)
			messagesStoreLog.debug("Successfully checked Messages for endpoint : " + id + " Requested by " + by + " Waittime was "+(endTime - startTime)+"ms");
			return messages;
		}
	}
	
	/**
	 * Only the name recorded at checkout may check in. Any other name, or an id not checked out,
	 * throws. A null by throws NullPointerException.
	 */
	public void checkinMessages(Messages m,String by) throws IllegalCheckinException{
		String byVal = checkedout.get(m);
		if( by.equals( byVal )){
			synchronized(m){
				checkedout.remove(m);
				m.notifyAll();
			}
		}else{
			throw new IllegalCheckinException("Cannot checkin without checking outcheckin by : "+by+", checked out by : "+byVal);
		}
	}
	
	/**
	 * Removed the endpoint message, and remove all the messages
	 * and call the removed message listeners.
	 * @param id
	 */
	public void removeMessages(String id){		
		removeMessages(id,true);
	}
	
	/**
	 * Removed the endpoint message.
	 * @param id
	 * @param callListener - whether the removed message listeners are called.
	 */
	public void removeMessages(String id,boolean callListener){
		// Clears the id from all three structures even when it is absent, under the store's lock.
		// Waiters, listeners or clearing apply only if a Messages existed.
		Messages m;
		synchronized(this){
			m = store.get(id);
			store.remove(id);
			indexes.remove(id);
			checkedout.remove(m);
		}
		if( m != null ){
			// Waiters in checkoutMessages wake and find the id gone.
			synchronized(m){
				m.notifyAll();
			}
			if( callListener )
				m.removeAllMessages();
			else
				m.clearAllMessages();
		}
	}	
	
	/**
	 * Returns the holder's name, or null when the id is unknown or free.
	 */
	public String isCheckedout(String id){
		Messages messages = store.get(id);
		if( messages != null ){
			return checkedout.get(messages);
		}else{
			return null;
		}
	}
	
	public static void main(String[] args) {

		MessagesStore msgsStore = new MessagesStore();
		
		// Server has one session started on login by user1
		Messages m1 = msgsStore.checkoutMessages("id1", "user1", true, 1000);
		m1.addMessage(new Message("{ type : 'info', msg : 'Hello user' }"));
		m1.addMessage(new Message("{ type : 'info', msg : 'New promotion PRO1' }"));
		
		// Server has another session started on login by user2
		msgsStore.checkoutMessages("id2", "user2", true, 1000);
		
		String by1 = msgsStore.isCheckedout("id1");
		if( by1 != null ){
			System.out.println("Message for id1 is checkout out by " + by1);
		}
		
		String by2 = msgsStore.isCheckedout("id2");
		if( by2 != null ){
			System.out.println("Message for id2 is checkout out by " + by2);
		}
		
		System.out.println("Trying to checkout m1. Will wait for 10000 ms");
		System.out.println(new Date());
		Messages m = msgsStore.checkoutMessages("id1", "user3", false, 10000);
		System.out.println(new Date());
		if( m == null ){
			System.out.println("Failed to checkout m1");
		}else{
			System.out.println("ERROR : checkout m1 proceeded, even though it is checked out by user1!!!");
		}
		try {
			msgsStore.checkinMessages(m1, "user1");
			System.out.println("checkin of m1 by user1 completed");
		} catch (IllegalCheckinException e) {
			System.out.println("user1 cannot checkin m1");
			e.printStackTrace();
		}
		
		m = msgsStore.checkoutMessages("id1", "user3", false, 10000);
		if( m == null ){
			System.out.println("ERROR : Failed to checkout m1");			
		}else{
			System.out.println("checkout m1 done");
			System.out.println("Message :");
			System.out.println(m.getMessagesPayload());
		}
		
	}

	/**
	 * This method checks out the messages of EndPoint which is connected currently.
	 * Ids without an endpoint in the endpoint store are skipped.
	 * @param by
	 * @param waitForever
	 * @param waitTime
	 * @return
	 */
	public synchronized Messages checkoutNextMessagesWithEndPoint(String by,boolean waitForever, long waitTime){
		EndPointsStore endPointsStore = PushService.getEndPointsStore();		
		Messages m = null;
		EndPoint pep = null;
		int idx = 0;
		if( indexes.size() == 0){
			return null;
		}
		// Walks ids in creation order and returns the first id that has an endpoint and can be
		// checked out. A failed checkout is logged and the next id is tried. The store lock is
		// held throughout, including any wait.
		while(  m == null && idx < indexes.size() ){
			String id = indexes.get(idx);
			pep = endPointsStore.getEndPoint(id);
			if( pep != null ){
				m = checkoutMessages(id,by,waitForever,waitTime);
				if( m == null ){
					messagesStoreLog.error("Failed to checkout Messages for endpoint : " + id);
				}
			}else{
				messagesStoreLog.debug("No endpoint available for id : " + id);
			}
			idx++;			
		}
		return m;		
	}
	
}
