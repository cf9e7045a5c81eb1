/*
 * Callbacks that ServiceRouter invokes before and after each routed request.
 */
package com.selbetra.webframework.servicehandler;

public interface ServiceListener {

	public void serviceStarted(ServiceDetails serviceDetails);
	public void serviceCompleted(ServiceDetails serviceDetails);
	
}
