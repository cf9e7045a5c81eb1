/*
 * Tomcat Comet servlet that keeps each long-lived push request open as an EndPoint in the shared
 * EndPointsStore, keyed by the client's session id, so that MessagesIOThread can later write
 * messages to it. BEGIN makes sure a session exists, or answers 500 when pushes are allowed only
 * on existing sessions, then sets a 60 000 ms timeout and registers the endpoint. ERROR and END
 * unregister the endpoint and close the event, while READ only drains and logs the input. Because
 * each session holds a single store entry, a newer connection replaces an older one, which is why
 * ERROR and END compare the stored endpoint with their own response before removing it.
 */
package com.selbetra.webframework.pushservice.endpoints;

import com.selbetra.webframework.log.Log;
import com.selbetra.webframework.pushservice.PushService;
import com.selbetra.webframework.util.HasSessionException;
import com.selbetra.webframework.util.SessionHelper;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.CometEvent;
import org.apache.catalina.CometProcessor;

public class PushServlet extends HttpServlet implements CometProcessor
{
	/**
	 * Also reassigned in init, so the servlet ends up using whatever store PushService returns at
	 * initialization.
	 */
	EndPointsStore endPointsStore = PushService.getEndPointsStore();
	
	/**
	 * When true, an END whose stored endpoint belongs to this same response leaves it registered
	 * and returns without closing the event; the field starts false.
	 */
	boolean checkForSpuriousENDEvent = false;
	Log pushServletLog = Log.getLogger("com.selbetra.webframework.pushservice.pushservlet");
	
	@Override
	public void init() throws ServletException
	{
		endPointsStore = PushService.getEndPointsStore();
		// Boolean.parseBoolean treats anything other than "true" (ignoring case) as false; if the
		// parameter is absent, PushService's setting is left unchanged.
		String onExistingSession = getInitParameter("onExistingSession");
		if(onExistingSession != null)
		{
			PushService.setOnExistingSession(Boolean.parseBoolean(onExistingSession));
		}
	}

	@Override
	public void destroy()
	{
	}
	
	@Override
	public void event(CometEvent event) throws IOException, ServletException
	{
		final HttpServletRequest request = event.getHttpServletRequest();
		final HttpServletResponse response = event.getHttpServletResponse();
	    EndPoint pep = null;
	    
		SessionHelper sessionHelper = new SessionHelper(request);

	    if (event.getEventType() == CometEvent.EventType.BEGIN) 
	    {
	        event.setTimeout(60*1000);
	        
            // Created before the session checks, and simply dropped on the two rejection paths.
            pep = new EndPoint(response, request);

			if(!sessionHelper.isSession())
			{
				// When set, only requests that already carry a session may open a push connection.
				if(PushService.onExistingSession())
				{
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					pushServletLog.debug("No PushService on non-existing session.");
		            event.close();
		            return;
				}
				else
				{
					try
					{
						sessionHelper.createSession();
					} 
					catch (HasSessionException e)
					{
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						pushServletLog.error("Could not create new session. No PushService on non-existing session.");
						e.printStackTrace();						
						// No session and couldn't create one. Lets close the event and return.
			            event.close();
						return;
					}
				}
			}
			// Read after any createSession call, so a session created just now supplies the key.
			String sessionid = sessionHelper.getId();
	        pushServletLog.debug("Push Endpoint registered for for session: " + sessionHelper.getId());
            // Replaces any endpoint already held for this session, for example one from an earlier
            // connection.
            endPointsStore.addEndPoint(sessionid, pep);
	    }
	    else if (event.getEventType() == CometEvent.EventType.ERROR) 
	    {
 			// Only a request that has a session can have an endpoint stored for it, and only the
 			// endpoint of this response is removed: a newer connection of the session stays.
 			if(sessionHelper.isSession())
			{
	        	final String sessionid = sessionHelper.getId();
	        	EndPoint ep = endPointsStore.getEndPoint(sessionid);
	        	if(ep != null && ep.isForResponse(response))
	        		endPointsStore.removeEndPoint(sessionid);
			}
	        pushServletLog.warn("Error for session: " + sessionHelper.getId());
            event.close();
	    }
	   
	    else if (event.getEventType() == CometEvent.EventType.END) 
	    {
	    	// Without a session there can be no stored endpoint, so only the 500 response and the
	    	// close below apply.
	    	if(sessionHelper.isSession())
			{
	    		final String sessionid = sessionHelper.getId();
	    		EndPoint ep = endPointsStore.getEndPoint(sessionid);
	    		if(ep != null)
	    		{
	    			pushServletLog.warn("End for session: IGNORING potential spurious END for " + sessionHelper.getId());
	    			// Got an END event and the ep is still in the endPointsStore. Perhaps client prematurely closed. 
	    			printEventSubType(event.getEventSubType());
					if(!ep.isForResponse(response))
					{
						// The stored endpoint belongs to another response, so this END is spurious for it.
						pushServletLog.warn("End for session: Closing event on spurious END event for " + sessionHelper.getId());
			            event.close();
						return;				
					}
					else
					{
						pushServletLog.warn("End for session: WILL BE on spurious END event probably generated from client for " + sessionHelper.getId());
						if(checkForSpuriousENDEvent)
						{
							// Leave the endpoint registered and skip processing this END event.
							return;
						}
					}
	    		}
	        	// Reached when nothing is stored for the session, or when the stored endpoint is
	        	// this response's own and checkForSpuriousENDEvent is off.
	        	endPointsStore.removeEndPoint(sessionid);
			}
	    	String reqUrl = request.getRequestURI();	        
	        pushServletLog.debug(" Got END for request : " + reqUrl);
	        try
	        {
	        	// Any failure here, for instance on a response that can no longer be written, is
	        	// only logged, so event.close still runs.
	        	response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	        } catch (Exception e)
	        {
	        	pushServletLog.debug(" Error when trying to send 500 to client on END event. Details " + e.getMessage());
	        }
	        pushServletLog.debug("End for session: " + sessionHelper.getId());
	        printEventSubType(event.getEventSubType());
            event.close();
	    }
	    else if (event.getEventType() == CometEvent.EventType.READ) 
	    {
	        // Reads in 512-byte chunks for as long as available() reports more data, and only logs
	        // what it reads.
	        InputStream is = request.getInputStream();
	        int n;
	        byte[] buf = new byte[512];
	        do 
	        {
	            n = is.read(buf);
	            if (n > 0) 
	            {
		            // The bytes are decoded with the platform's default charset, for logging only.
		            pushServletLog.debug("Read " + n + 
	                        " bytes: " + new String(buf, 0, n) + " for session: " + sessionHelper.getId());
	            } 
	            else if (n < 0) 
	            {	            	
	                // A negative count means end of stream; the method returns without closing the
	                // event.
	                return;
	            }
	        } while (is.available() > 0);
	    }
	    else
	    {
	    	// Unknown event
	    	pushServletLog.warn("Unknown event. " + event + ", Event type = " + event.getEventType());
	    }

	}
	
	/**
	 * Maps a Comet subtype to its name for the debug log. Any other value is appended to
	 * "UNKNOWN_SUBTYPE", so a null subtype logs "UNKNOWN_SUBTYPEsubType is null".
	 */
	void printEventSubType(CometEvent.EventSubType subType)
	{
		String desc ="";
        
		if(subType == CometEvent.EventSubType.CLIENT_DISCONNECT)
			desc = "CLIENT_DISCONNECT";
		else if(subType == CometEvent.EventSubType.IOEXCEPTION)
			desc = "IOEXCEPTION";
		else if(subType == CometEvent.EventSubType.SERVER_SHUTDOWN)
			desc = "SERVER_SHUTDOWN";
		else if(subType == CometEvent.EventSubType.SESSION_END)
			desc="SESSION_END";
		else if(subType == CometEvent.EventSubType.TIMEOUT)
			desc="TIMEOUT";
		else if(subType == CometEvent.EventSubType.WEBAPP_RELOAD)
			desc="WEBAPP_RELOAD";
		else
		{
			desc = "UNKNOWN_SUBTYPE";
			if(subType != null)
				desc = desc + subType.toString();
			else
				desc = desc + "subType is null";
		}
		
        pushServletLog.debug("SubeventType is " + desc);
	}
}
