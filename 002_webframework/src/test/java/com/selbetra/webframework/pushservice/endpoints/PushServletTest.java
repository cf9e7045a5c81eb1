/*
 * Works against the embedded webapp and the stores PushService returns, which the running servlet
 * also fills, so endpoints it registers are visible here. A push client runs on the pool and
 * blocks until the server answers; the test finds its endpoint by comparing endpoint ids before
 * and after, then queues a message through the sendmessage service and reads what the client got.
 * Other tests drive MessagesStore, MessagesIOThread, MessagesIOSubsystem and PushServlet directly,
 * using Mockito mocks for the Comet event, request, response and session.
 */
package com.selbetra.webframework.pushservice.endpoints;

import static com.selbetra.webframework.WebappServer.body;
import static com.selbetra.webframework.WebappServer.get;
import static com.selbetra.webframework.WebappServer.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.selbetra.webframework.WebappServer;
import com.selbetra.webframework.pushservice.PushService;
import com.selbetra.webframework.pushservice.io.MessagesIOSubsystem;
import com.selbetra.webframework.pushservice.io.MessagesIOThread;
import com.selbetra.webframework.pushservice.messages.Message;
import com.selbetra.webframework.pushservice.messages.MessageListener;
import com.selbetra.webframework.pushservice.messages.Messages;
import com.selbetra.webframework.pushservice.messages.MessagesStore;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.CometEvent;
import org.junit.BeforeClass;
import org.junit.Test;

/** Messages queued by sendmessage reach the push client of that session. */
public class PushServletTest {

	/**
	 * Shared with the servlet, so messages and endpoints left behind by one test are seen by the
	 * next; tests remove what they add.
	 */
	static EndPointsStore endPointsStore = PushService.getEndPointsStore();
	static MessagesStore messagesStore = PushService.getMessagesStore();
	/**
	 * Each push call holds a thread until its answer arrives, so a cached pool grows a thread per
	 * waiting client.
	 */
	static ExecutorService clients = Executors.newCachedThreadPool();

	@BeforeClass
	public static void start() throws Exception {
		WebappServer.base();
	}

	/** Opens a push request; its future gives the content type, the Set-Cookie header and the body. */
	static Future<String[]> push(final String cookie) {
		// body reads until the answer ends, so the future completes only when the server has
		// pushed something or failed.
		return clients.submit(new Callable<String[]>() {
			public String[] call() throws Exception {
				HttpURLConnection connection = open("/push");
				if (cookie != null) connection.setRequestProperty("Cookie", cookie);
				String body = body(connection);
				return new String[] { connection.getContentType(), connection.getHeaderField("Set-Cookie"), body };
			}
		});
	}

	/**
	 * The key set is copied while holding the store's monitor, so callers can iterate while the
	 * servlet adds or removes endpoints; the field is reached directly because this test sits in
	 * the endpoints package.
	 */
	static Set<String> endPointIds() {
		synchronized (endPointsStore) {
			return new HashSet<String>(endPointsStore.endPoints.keySet());
		}
	}

	/** Waits for an endpoint under an id that is not in before, and gives that id. */
	static String awaitNewEndPoint(Set<String> before) throws Exception {
		// Up to 100 polls 100 ms apart, about ten seconds, before the test fails.
		for (int i = 0; i < 100; i++) {
			for (String id : endPointIds()) {
				if (!before.contains(id)) return id;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no push endpoint was registered");
	}

	static String sendMessage(String id, String message) throws Exception {
		// The message carries braces and quotes, so it is URL-encoded; the id is sent as is.
		return get("/ciflinkswfss/sendmessage?id=" + id + "&message=" + URLEncoder.encode(message, "UTF-8"));
	}

	@Test
	public void sendMessageQueuesThePayloadForTheId() throws Exception {
		// The answer echoes the wrapped payload with its quotes HTML-escaped; no endpoint exists
		// for this id, yet the message is still queued.
		assertEquals("Message saved for sending : {&quot;messages&quot; : [ {&quot;n&quot;:1}] }To : queued-only",
				sendMessage("queued-only", "{\"n\":1}"));
		// Reading the queued messages back shows the single payload wrapped in the messages array.
		Messages queued = messagesStore.checkoutMessages("queued-only", "test", false, 1000);
		assertEquals("{\"messages\" : [ {\"n\":1}] }", queued.getMessagesPayload());
		// Dropped so the queued message does not stay in the shared store.
		messagesStore.removeMessages("queued-only");
	}

	@Test
	public void messagesArePushedToTheSessionsClient() throws Exception {
		Set<String> before = endPointIds();
		// Without a cookie the servlet starts a new session and registers the endpoint under that
		// session's id.
		Future<String[]> first = push(null);
		String id = awaitNewEndPoint(before);
		sendMessage(id, "{\"text\":\"hi\"}");
		String[] answer = first.get(20, TimeUnit.SECONDS);
		assertEquals("application/json", answer[0]);
		// The cookie's session id equals the endpoint id, which is what lets the second request
		// reconnect with it.
		assertTrue(answer[1], answer[1].startsWith("JSESSIONID=" + id + ";"));
		assertEquals("{\"messages\" : [ {\"text\":\"hi\"}] }", answer[2]);
		// After delivery no one holds the id's messages any more.
		assertNull(messagesStore.isCheckedout(id));

		Future<String[]> second = push("JSESSIONID=" + id);
		// Waits up to ten seconds for the reconnected endpoint before sending the next message.
		for (int i = 0; i < 100 && endPointsStore.getEndPoint(id) == null; i++) Thread.sleep(100);
		sendMessage(id, "{\"text\":\"again\"}");
		assertEquals("{\"messages\" : [ {\"text\":\"again\"}] }", second.get(20, TimeUnit.SECONDS)[2]);
	}

	@Test
	public void pushWithoutSessionIsRefusedWhileOnExistingSession() throws Exception {
		int endPoints = endPointsStore.numEndPoints();
		// Turned off again in finally so later tests, sharing the same servlet, see push requests
		// without a session accepted.
		PushService.setOnExistingSession(true);
		try {
			// A request without a cookie brings no session, so it is answered with 500.
			assertEquals(500, open("/push").getResponseCode());
		} finally {
			PushService.setOnExistingSession(false);
		}
		// The refused request must leave no endpoint behind.
		assertEquals(endPoints, endPointsStore.numEndPoints());
	}

	@Test
	public void listenersAreToldAddedAndDelivered() throws Exception {
		final List<String> told = new ArrayList<String>();
		MessageListener listener = new MessageListener() {
			public void added(Message message, Object context) { told.add("added " + context); }
			public void removed(Message message, Object context) { told.add("removed " + context); }
			public void delivered(Message message, Object context) { told.add("delivered " + context); }
		};
		Set<String> before = endPointIds();
		Future<String[]> client = push(null);
		String id = awaitNewEndPoint(before);
		// Checked out directly, filled with one message that has a listener, then checked in, so
		// the IO side can deliver it to the waiting client.
		Messages messages = messagesStore.checkoutMessages(id, "test", true, 0);
		messages.addMessage(new Message("{\"n\":2}", listener, "ctx"));
		messagesStore.checkinMessages(messages, "test");
		assertEquals("{\"messages\" : [ {\"n\":2}] }", client.get(20, TimeUnit.SECONDS)[2]);
		// The client can hold its answer before the listener hears of delivery, so the list is
		// polled for up to five seconds.
		for (int i = 0; i < 50 && told.size() < 2; i++) Thread.sleep(100);
		// Only added and delivered are expected: delivery does not also report a removal.
		assertEquals("[added ctx, delivered ctx]", told.toString());
	}

	/** An IO thread holds the store's lock while it waits for PushService, which builds the next IO thread. */
	@Test
	public void ioThreadsAreBuiltWhileTheStoreIsLocked() throws Exception {
		// A fresh store, so holding its monitor cannot block the shared IO threads.
		final MessagesStore store = new MessagesStore();
		Thread builder = new Thread(new Runnable() {
			public void run() {
				new MessagesIOThread(store, new EndPointsStore());
			}
		});
		// The test holds the store's monitor while the builder constructs a thread; join waits at
		// most five seconds, and a constructor that needed that monitor would leave the builder
		// alive.
		synchronized (store) {
			builder.start();
			builder.join(5000);
		}
		assertFalse(builder.isAlive());
	}

	@Test
	public void stopThreadsEndsThatManyIOThreads() throws Exception {
		// Two IO threads are started and stopThreads(2) asks both to end; they stop on their own
		// threads, so the count is polled.
		MessagesIOSubsystem subsystem = new MessagesIOSubsystem(new EndPointsStore(), new MessagesStore(), 2);
		subsystem.stopThreads(2);
		for (int i = 0; i < 100 && subsystem.getNumThreads() > 0; i++) Thread.sleep(100);
		assertEquals(0, subsystem.getNumThreads());
	}

	/**
	 * Each call gives a new mocked event reporting the given type, request and response.
	 */
	static CometEvent event(CometEvent.EventType type, HttpServletRequest request, HttpServletResponse response) {
		CometEvent event = mock(CometEvent.class);
		when(event.getEventType()).thenReturn(type);
		when(event.getHttpServletRequest()).thenReturn(request);
		when(event.getHttpServletResponse()).thenReturn(response);
		return event;
	}

	@Test
	public void endOrErrorOfAnOlderConnectionLeavesTheNewerEndPoint() throws Exception {
		HttpSession session = mock(HttpSession.class);
		when(session.getId()).thenReturn("two-connections");
		HttpServletRequest request = mock(HttpServletRequest.class);
		// Both connections share this request and so the session id "two-connections", making the
		// second BEGIN replace the first endpoint.
		when(request.getSession(false)).thenReturn(session);
		HttpServletResponse older = mock(HttpServletResponse.class);
		HttpServletResponse newer = mock(HttpServletResponse.class);
		PushServlet servlet = new PushServlet();

		servlet.event(event(CometEvent.EventType.BEGIN, request, older));
		servlet.event(event(CometEvent.EventType.BEGIN, request, newer));
		// END and then ERROR for the older response must leave the newer endpoint in place; only
		// the newer response's END removes it.
		servlet.event(event(CometEvent.EventType.END, request, older));
		assertTrue(endPointsStore.getEndPoint("two-connections").isForResponse(newer));
		servlet.event(event(CometEvent.EventType.ERROR, request, older));
		assertTrue(endPointsStore.getEndPoint("two-connections").isForResponse(newer));

		servlet.event(event(CometEvent.EventType.END, request, newer));
		assertNull(endPointsStore.getEndPoint("two-connections"));
	}
}
