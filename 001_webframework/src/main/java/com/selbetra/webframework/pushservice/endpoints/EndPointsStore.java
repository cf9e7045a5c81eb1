/*
 * Maps session ids to endpoints, one per id, with every access synchronized on the store because
 * servlet and IO threads share it.
 */
package com.selbetra.webframework.pushservice.endpoints;

import java.util.HashMap;

public class EndPointsStore {
	
	HashMap<String,EndPoint> endPoints = new HashMap<String,EndPoint>(100);

	public synchronized void addEndPoint(String id, EndPoint pep) {
		pep.setId(id);
		// A second endpoint for the same id replaces the first.
		endPoints.put(id, pep);
		System.out.println("EndPointsStore : Adding endpoint [" + id + "]");
	}

	public synchronized EndPoint getEndPoint(String sessionid) {
		return endPoints.get(sessionid);
	}

	public synchronized void removeEndPoint(String sessionid) {
		endPoints.remove(sessionid);
		System.out.println("EndPointsStore : Removing endpoint [" + sessionid + "]");
	}
	
	public synchronized int numEndPoints() {
		return endPoints.size();
	}	
}
