/*
 * Covers how MessagesStore lends an id's messages to one named holder at a time: others get null
 * at once, null after a timeout, or wait until the holder checks in. Checkin is allowed once and
 * only by the holder, removing an id tells its listeners and frees its waiters with null, and
 * checkoutNextMessagesWithEndPoint picks an unheld id that has an endpoint in PushService's store.
 * main is run with standard output captured and its printed results checked.
 */
package com.selbetra.webframework.pushservice.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;

import com.selbetra.webframework.pushservice.PushService;
import com.selbetra.webframework.pushservice.endpoints.EndPoint;
import com.selbetra.webframework.pushservice.endpoints.EndPointsStore;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/** MessagesStore's main and the lending rules that push delivery rests on; listeners are told of removal. */
public class MessagesStoreTest {

	/**
	 * JUnit builds a new test instance for each test method, so every test starts with an empty
	 * store.
	 */
	MessagesStore store = new MessagesStore();

	@Test
	public void mainRunsTheCheckoutCheck() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			MessagesStore.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text, text.contains("Message for id1 is checkout out by user1"));
		assertTrue(text, text.contains("Message for id2 is checkout out by user2"));
		assertTrue(text, text.contains("Failed to checkout m1"));
		assertTrue(text, text.contains("checkin of m1 by user1 completed"));
		assertTrue(text, text.contains("{\"messages\" : [ { type : 'info', msg : 'Hello user' },"
				+ "{ type : 'info', msg : 'New promotion PRO1' }] }"));
		// None of main's checks may print an ERROR line.
		assertTrue(text, !text.contains("ERROR"));
	}

	@Test
	public void checkoutWaitsForTheHolderOrTimesOut() throws Exception {
		// Nobody holds "a" yet, so this returns at once and makes "holder" its holder.
		final Messages held = store.checkoutMessages("a", "holder", true, 0);
		assertEquals("holder", store.isCheckedout("a"));
		// With false and 0 another caller gets null at once; with false and 300 it gets null after
		// waiting at least 300 ms.
		assertNull(store.checkoutMessages("a", "other", false, 0));
		long start = System.currentTimeMillis();
		assertNull(store.checkoutMessages("a", "other", false, 300));
		assertTrue(System.currentTimeMillis() - start >= 300);

		Future<Messages> waiter = Executors.newSingleThreadExecutor().submit(new Callable<Messages>() {
			public Messages call() {
				return store.checkoutMessages("a", "waiter", true, 0);
			}
		});
		// 200 ms gives the waiter time to block; it must still be waiting while "holder" keeps the
		// messages.
		Thread.sleep(200);
		assertTrue(!waiter.isDone());
		store.checkinMessages(held, "holder");
		// The waiter receives the very same Messages object once it is checked in, and becomes its
		// holder.
		assertSame(held, waiter.get(5, TimeUnit.SECONDS));
		assertEquals("waiter", store.isCheckedout("a"));
	}

	@Test
	public void onlyTheHolderMayCheckIn() throws Exception {
		Messages held = store.checkoutMessages("a", "holder", true, 0);
		try {
			// A checkin by anyone but the holder throws and leaves the holder unchanged; a second
			// checkin by the holder also throws, since nothing is out any more.
			store.checkinMessages(held, "other");
			fail("checked in by another");
		} catch (IllegalCheckinException e) {
			assertEquals("holder", store.isCheckedout("a"));
		}
		store.checkinMessages(held, "holder");
		try {
			store.checkinMessages(held, "holder");
			fail("checked in twice");
		} catch (IllegalCheckinException e) {
			assertNull(store.isCheckedout("a"));
		}
	}

	@Test
	public void removeDropsTheIdAndTellsListenersAndWaiters() throws Exception {
		final List<String> told = new ArrayList<String>();
		MessageListener listener = new MessageListener() {
			public void added(Message message, Object context) { }
			public void removed(Message message, Object context) { told.add(message.getPayload()); }
			public void delivered(Message message, Object context) { }
		};
		Messages messages = store.checkoutMessages("a", "holder", true, 0);
		// Blocks, because "holder" has the messages of "a".
		Future<Messages> waiter = Executors.newSingleThreadExecutor().submit(new Callable<Messages>() {
			public Messages call() {
				return store.checkoutMessages("a", "waiter", true, 0);
			}
		});
		Message first = new Message("1", listener, null);
		messages.addMessage(first);
		messages.addMessage(new Message("2", listener, null));
		// Removing "1" tells its listener now; removing the id later tells the listener of "2",
		// giving [1, 2].
		messages.removeMessage(first);
		// Lets the waiter block on "a" before the id is removed.
		Thread.sleep(200);
		store.removeMessages("a");
		assertEquals("[1, 2]", told.toString());
		// The removal ends the wait with null instead of handing over the messages.
		assertNull(waiter.get(5, TimeUnit.SECONDS));
		assertNull(store.isCheckedout("a"));
		Messages again = store.checkoutMessages("a", "other", false, 0);
		// A checkout after removal builds a new, empty Messages for the id.
		assertTrue(again != messages && again.size() == 0);
	}

	@Test
	public void nextMessagesAreTheFirstWithAnEndPoint() throws Exception {
		EndPointsStore endPoints = PushService.getEndPointsStore();
		// Checked in first, so it comes before "with-endpoint"; it has no endpoint and must be
		// skipped.
		store.checkinMessages(store.checkoutMessages("without-endpoint", "x", true, 0), "x");
		Messages withEndPoint = store.checkoutMessages("with-endpoint", "x", true, 0);
		store.checkinMessages(withEndPoint, "x");
		// The endpoint goes into PushService's shared store, which this fresh MessagesStore
		// consults; it is removed in finally so other tests do not see it.
		endPoints.addEndPoint("with-endpoint", new EndPoint(mock(HttpServletResponse.class), mock(HttpServletRequest.class)));
		try {
			assertSame(withEndPoint, store.checkoutNextMessagesWithEndPoint("io", false, 0));
			// "with-endpoint" is now held by "io" and the other id has no endpoint, so nothing is
			// left to lend.
			assertNull(store.checkoutNextMessagesWithEndPoint("io2", false, 0));
		} finally {
			endPoints.removeEndPoint("with-endpoint");
		}
	}
}
