package com.selbetra.webframework.pushservice.endpoints;

import com.selbetra.webframework.log.Log;

import java.util.HashMap;

public class EndPointsStore
{
	/**
	 * Keyed by session id, with at most one endpoint per id.
	 */
	HashMap<String, EndPoint> endPoints = new HashMap<String, EndPoint>(100);
	
	Log endPointStoreLog = Log.getLogger("com.selbetra.webframework.pushservice.endpoints");
	/**
	 * put replaces any endpoint already stored for id, so the newest connection of a session wins.
	 */
	public void addEndPoint(final String id, final EndPoint pep)
	{
		EndPoint curEndPoint = endPoints.get(id);
		pep.setId(id);
		endPoints.put(id, pep);		
		endPointStoreLog.debug("EndPointsStore : Adding endpoint [" + id + "]");
	}
	
	/**
	 * Returns null when no endpoint is registered for id.
	 */
	public EndPoint getEndPoint(final String id)
	{
		return endPoints.get(id);
	}
	
	public void removeEndPoint(final String id)
	{
		endPoints.remove(id);
		endPointStoreLog.debug("EndPointsStore : Removing endpoint [" + id + "]");
	}
	
	public int numEndPoints()
	{
		return endPoints.size();
	}
}
