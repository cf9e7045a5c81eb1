/*
 * Wraps one held servlet request and response so that a worker thread can later write a single
 * reply to that client.
 */
package com.selbetra.webframework.pushservice.endpoints;

import com.selbetra.webframework.pushservice.PushService;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An EndPoint represents a connection to 
 * the client.
 *
 */
public class EndPoint {
	String id = null;
	HttpServletResponse response = null;
	HttpServletRequest request = null;
	
	public EndPoint(HttpServletResponse response, HttpServletRequest request) {
		this.response = response;
		this.request = request;
	}
	
	public void writeAndFlush( String message, String contentType ) throws IOException	{
		// Unregisters itself before writing, so each endpoint answers once and the session must
		// reconnect to get later messages.
		PushService.getEndPointsStore().removeEndPoint(this.id);
		
		response.setContentType(contentType);
		PrintWriter writer = response.getWriter();
		writer.write( message );
		writer.flush();
		writer.close();
	}
	
	public void close() {
		
	}

	public void setId(String id) {
		this.id = id;
		
	}
	public String getId() {
		return id;
	}

	/**
	 * @return true if this endpoint was made for that same response
	 */
	public boolean isForResponse(HttpServletResponse response) {
		// Compares by identity, so a newer connection of the same session, with its own response,
		// gives false.
		return this.response == response;
	}

}
