/*
 * SessionService is created by the webapp and answers "<id> <object or none>", which lets the test
 * follow one session across requests by sending its id in a JSESSIONID cookie. A second test uses
 * Mockito requests to check that reading without a session throws NoSessionException and creating
 * over an existing one throws HasSessionException.
 */
package com.selbetra.webframework.util;

import static com.selbetra.webframework.WebappServer.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.selbetra.webframework.WebappServer;
import com.selbetra.webframework.servicehandler.Service;

import java.net.HttpURLConnection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/** A service author's service, routed by the webapp, keeps its session with SessionHelper. */
public class SessionHelperTest {

	/** Named "session" in the test webapp's services.properties. */
	public static class SessionService implements Service {
		public void service(HttpServletRequest request, HttpServletResponse response) throws Exception {
			SessionHelper sessionHelper = new SessionHelper(request);
			String op = request.getParameter("op");
			if ("create".equals(op)) {
				sessionHelper.createSession();
				sessionHelper.setSessionObject(request.getParameter("value"));
			} else if ("end".equals(op)) {
				sessionHelper.endSession();
			}
			// isSession decides whether the stored object or "none" follows the id, so the object
			// is read only when a session exists.
			response.getWriter().write(sessionHelper.getId() + " "
					+ (sessionHelper.isSession() ? sessionHelper.getSesionObject() : "none"));
		}
	}

	static String call(String query, String cookie) throws Exception {
		HttpURLConnection connection = open("/ciflinkswfss/session?" + query);
		if (cookie != null) connection.setRequestProperty("Cookie", cookie);
		return WebappServer.body(connection);
	}

	@Test
	public void sessionIsCreatedReadAndEnded() throws Exception {
		String created = call("op=create&value=kept", null);
		// The id is the first word of the answer, and the same value goes back as the cookie.
		String id = created.split(" ")[0];
		assertEquals(id + " kept", created);
		String cookie = "JSESSIONID=" + id;
		assertEquals(id + " kept", call("op=read", cookie));
		// Ending the session makes getId give null, and the same cookie then finds no session
		// either.
		assertEquals("null none", call("op=end", cookie));
		assertEquals("null none", call("op=read", cookie));
	}

	@Test
	public void sessionRulesAreKept() throws Exception {
		// A Mockito mock returns null from getSession(false) by default, so this request has no
		// session.
		HttpServletRequest request = mock(HttpServletRequest.class);
		try {
			new SessionHelper(request).getSesionObject();
			fail("read without a session");
		} catch (NoSessionException e) {
		}
		// Now getSession(false) returns a session, so createSession must refuse.
		when(request.getSession(false)).thenReturn(mock(HttpSession.class));
		try {
			new SessionHelper(request).createSession();
			fail("created over a session");
		} catch (HasSessionException e) {
		}
	}
}
