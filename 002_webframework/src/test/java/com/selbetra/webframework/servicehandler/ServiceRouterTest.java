/*
 * Tests the router over HTTP in the embedded webapp and reads its static fields directly. The two
 * nested classes are named in the test webapp's configuration, so the webapp creates them; they
 * record into static fields that the tests read, and poll where the webapp's threads may finish
 * after the answer. Covered are service answers, the JNDI datasource, the unknown-service page, a
 * failing service, listener events and push service start.
 */
package com.selbetra.webframework.servicehandler;

import static com.selbetra.webframework.WebappServer.get;
import static com.selbetra.webframework.WebappServer.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selbetra.webframework.WebappServer;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** The router in the started webapp. */
public class ServiceRouterTest {

	/** Named in SERVICE_LISTENERS by the test webapp. */
	public static class RecordingListener implements ServiceListener {
		/**
		 * Static because the webapp makes its own instance; events is written on server threads
		 * and read by the test.
		 */
		static List<String> events = new ArrayList<String>();
		static ServiceDetails last = null;

		public void serviceStarted(ServiceDetails serviceDetails) {
			events.add("started " + serviceDetails.getServiceName());
			last = serviceDetails;
		}

		public void serviceCompleted(ServiceDetails serviceDetails) {
			events.add("completed " + serviceDetails.getServiceName());
		}
	}

	/** Named in the test webapp's pushservices.properties. */
	public static class StartedPushService implements Runnable {
		/**
		 * Counted down when run starts, so the test can wait for it with a timeout.
		 */
		static CountDownLatch ran = new CountDownLatch(1);
		static Thread thread = null;

		public void run() {
			thread = Thread.currentThread();
			ran.countDown();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		WebappServer.base();
	}

	@Test
	public void testServiceAnswersGetAndPost() throws Exception {
		assertTrue(get("/ciflinkswfss/test").contains("ServiceHandler is running !!"));
		HttpURLConnection post = open("/ciflinkswfss/test");
		post.setRequestMethod("POST");
		assertTrue(WebappServer.body(post).contains("ServiceHandler is running !!"));
	}

	@Test
	public void timeServiceAnswersTheCurrentDate() throws Exception {
		String body = get("/ciflinkswfss/time");
		String date = body.replace("<html><body>", "").replace("</body></html>", "");
		// The body is parsed in the format of Date.toString with US names and must lie within a
		// minute of now.
		Date answered = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(date);
		assertTrue(Math.abs(answered.getTime() - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void datasourceTestConnectsThroughJndi() throws Exception {
		String body = get("/ciflinkswfss/datasourcetest");
		// Needs the PostgreSQL datasource the context configures through JNDI.
		assertTrue(body, body.contains("DB Connection Passed DB = PostgreSQL Version = "));
	}

	@Test
	public void unknownServiceAnswersTheErrorPage() throws Exception {
		assertTrue(get("/ciflinkswfss/nosuchservice").contains("ERROR - Invalid servcie request !!"));
	}

	@Test
	public void aFailingServiceAnswers500() throws Exception {
		// The upload service's parser throws on a multipart request without a boundary.
		HttpURLConnection post = open("/ciflinkswfss/upload");
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "multipart/form-data");
		post.getOutputStream().write("x".getBytes());
		// The upload service's parser throws on the missing boundary, and the router answers 500.
		assertEquals(500, post.getResponseCode());
	}

	@Test
	public void initParametersAreSharedAsAccessories() throws Exception {
		// The init parameter primaryDatasource is shared as an accessory, and the accessories
		// expose the router's own datasource.
		assertEquals("jdbc/postgres", ServiceRouter.accessories.accessory("primaryDatasource"));
		assertEquals(ServiceRouter.datasource, ServiceRouter.accessories.datasource());
	}

	@Test
	public void listenersAreToldOfEachService() throws Exception {
		RecordingListener.events.clear();
		get("/ciflinkswfss/time");
		// The completed event can come after the answer, so the events are polled for up to five
		// seconds.
		for (int i = 0; i < 50 && RecordingListener.events.size() < 2; i++) Thread.sleep(100);
		assertEquals("[started time, completed time]", RecordingListener.events.toString());
		ServiceDetails details = RecordingListener.last;
		assertEquals("com.selbetra.webframework.services.TimeService", details.getServiceClass());
		// The class and version are those the webapp's configuration gives for the name "time".
		assertEquals(2, details.getServiceVer());
		assertFalse(details.getEndTime().before(details.getStartTime()));

		RecordingListener.events.clear();
		get("/ciflinkswfss/nosuchservice");
		// A service the router cannot find tells no listener.
		assertEquals("[]", RecordingListener.events.toString());
	}

	@Test
	public void pushServicesStartOnTheirOwnThread() throws Exception {
		assertTrue(StartedPushService.ran.await(10, TimeUnit.SECONDS));
		// run must not be called on the thread named main.
		assertFalse(StartedPushService.thread.getName().equals("main"));
	}
}
