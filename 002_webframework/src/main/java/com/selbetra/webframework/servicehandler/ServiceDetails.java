package com.selbetra.webframework.servicehandler;

import java.util.Date;

/**
 * What the router knows of one service request: the service's name, class, version and handler,
 * and when it started and ended. Handed to every ServiceListener.
 */
public class ServiceDetails {
	
	String serviceName = null;
	String serviceClass = null;
	int serviceVer = 0;
	Object serviceObject = null;
	Date startTime = null;
	Date endTime = null;
	
	public String getServiceName() {
		return serviceName;
	}
	
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	
	public String getServiceClass() {
		return serviceClass;
	}
	
	public void setServiceClass(String serviceClass) {
		this.serviceClass = serviceClass;
	}
	
	public int getServiceVer() {
		return serviceVer;
	}
	
	public void setServiceVer(int serviceVer) {
		this.serviceVer = serviceVer;
	}
	
	public Object getServiceObject() {
		return serviceObject;
	}
	
	public void setServiceObject(Object serviceObject) {
		this.serviceObject = serviceObject;
	}
	
	public Date getStartTime() {
		return startTime;
	}
	
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	
	public Date getEndTime() {
		return endTime;
	}
	
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
}
