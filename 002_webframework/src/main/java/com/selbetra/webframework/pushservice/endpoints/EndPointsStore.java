/*
 * Keeps the live push endpoints keyed by id, in practice the session id used by PushServlet. All
 * access is synchronized on the store, so the servlet and the IO worker threads can share one
 * instance.
 */
package com.selbetra.webframework.pushservice.endpoints;

import com.selbetra.webframework.log.Log;

import java.util.HashMap;

public class EndPointsStore
{
	HashMap<String, EndPoint> endPoints = new HashMap<String, EndPoint>(100);
	
	Log endPointStoreLog = Log.getLogger("com.selbetra.webframework.pushservice.endpoints");
	/**
	 * Stamps the id into the endpoint and replaces any earlier endpoint stored under the same id.
	 */
	public synchronized void addEndPoint(final String id, final EndPoint pep)
	{
		pep.setId(id);
		endPoints.put(id, pep);		
		endPointStoreLog.debug("EndPointsStore : Adding endpoint [" + id + "]");
	}
	
	public synchronized EndPoint getEndPoint(final String id)
	{
		return endPoints.get(id);
	}
	
	public synchronized void removeEndPoint(final String id)
	{
		// Removing an id that is not present changes nothing, but the removal is still logged.
		endPoints.remove(id);
		endPointStoreLog.debug("EndPointsStore : Removing endpoint [" + id + "]");
	}
	
	public synchronized int numEndPoints()
	{
		return endPoints.size();
	}
}
