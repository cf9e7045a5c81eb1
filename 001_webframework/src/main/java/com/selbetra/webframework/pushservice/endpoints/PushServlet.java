package com.selbetra.webframework.pushservice.endpoints;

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

/**
 * A PushServlet uses the Comet facility of Tomcat to achieve server side pushing of messages
 * to the client. 
 * <p>
 * 
 * @see EndPoint
 * @see EndPointsStore
 * @see PushService
 * 
 *
 */
public class PushServlet extends HttpServlet implements CometProcessor {
	/**
	 * Set here and again in init; both read the same static store.
	 */
	EndPointsStore endPointsStore = PushService.getEndPointsStore();
	
	/**
	 * Get the endpoints store from the PushService
	 */
	public void init() throws ServletException {
		endPointsStore = PushService.getEndPointsStore();
	}
	
	public void destroy() {
	}

	/**
	 * This method handles the state of the request.
	 * <ul>
	 * <li> BEGIN: A request is received and this method received the 
	 * event object. It needs to create an EndPoint to the client here
	 * and add it to the PushService store so that it can be used from
	 * some other context in order to push messages.
	 * <li> ERROR: An error happened with this client. Remove the 
	 * endpoint from store and close the connection
	 * <li> END: The client has disconnected. Remove the endpoint 
	 * from store and close the connection
	 * <li> READ: The data sent by the client is only logged.
	 * </ul>
	 * 
	 */
	@Override
	public void event(CometEvent event) throws IOException, ServletException {
	      HttpServletRequest request = event.getHttpServletRequest();
	      HttpServletResponse response = event.getHttpServletResponse();
	      
	      EndPoint pep = null;
	      
	      SessionHelper sessionHelper = new SessionHelper(request);
	      
	      if (event.getEventType() == CometEvent.EventType.BEGIN) {
	    	  // 60000 ms = 60 s. In Tomcat an expiry arrives as an ERROR event, which removes the
	    	  // endpoint below.
	    	  event.setTimeout(60000);
	    	  
	    	  pep = new EndPoint(response, request);
	    	  
  		  // Endpoints are keyed by session id, so a session is needed: either reject the request,
  		  // or create one when onExistingSession is false.
  		  if( ! sessionHelper.isSession() )	{
	        		if( PushService.onExistingSession() )	{  // Require an existing session, endpoints are keyed by session id
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					System.out.println("No PushService on non-existing session.");
					// Close and return before addEndPoint, so no endpoint is stored for a request
					// that already got an error.
					event.close();	
					return;
	        		}
	        		else	{
	        			try {
						sessionHelper.createSession();
					} catch (HasSessionException e) {
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						System.out.println("Could not create new session. No PushService on non-existing session.");
						e.printStackTrace();
						event.close();	
						return;
					}  // Create a new session
	        		}
	        	}
	          
	        	// After createSession this is the id of the new session.
	        	String sessionid = sessionHelper.getId();
	          
	        	log("Push Endpoint registered for for session: " + sessionHelper.getId());
	          // Replaces any endpoint already stored under this session id.
	          endPointsStore.addEndPoint(sessionid, pep);
	      }
	      else if (event.getEventType() == CometEvent.EventType.ERROR) {
	        // Removal is keyed by session id, the only key addEndPoint uses, and only the endpoint of
	        // this response is removed: a newer connection of the session stays.
	        if( sessionHelper.isSession() )	{
	            String sessionid = sessionHelper.getId();
	            EndPoint ep = endPointsStore.getEndPoint(sessionid);
	            if( ep != null && ep.isForResponse(response) ) endPointsStore.removeEndPoint(sessionid);
	        }
	    	  
	        System.out.println("Error for session: " + sessionHelper.getId());
	        event.close();
	      } 
	      else if (event.getEventType() == CometEvent.EventType.END) {
		  if( sessionHelper.isSession() )	{
	            String sessionid = sessionHelper.getId();
	            EndPoint ep = endPointsStore.getEndPoint(sessionid);
	            if( ep != null && ep.isForResponse(response) ) endPointsStore.removeEndPoint(sessionid);
	        }
	          
	          System.out.println("End for session: " + sessionHelper.getId());
	          event.close();
	    }
	      else if (event.getEventType() == CometEvent.EventType.READ) {
	       
	          // Reads only what is available now, 512 bytes per pass, so the handler does not
	          // block; a negative count means end of stream.
	          InputStream is = request.getInputStream();
	          byte[] buf = new byte[512];
	          do {
	              int n = is.read(buf); //can throw an IOException
	              if (n > 0) {
	                  log("Read " + n + " bytes: " + new String(buf, 0, n)
	                      + " for session: " + sessionHelper.getId());
	              } else if (n < 0) {
	                  return;
	              }
	          } while (is.available() > 0);
	      }
	      else	{
	    	  System.out.println("Unknown event. " + event + ", Event type = " + event.getEventType());
	      }
	                  
	}


}
