/*
 * Routes every GET and POST to a handler chosen by the last path segment of the request URI. The
 * handler is created by reflection from services.properties under the application root, or is the
 * built-in test handler. init must run first: it copies all init parameters into the shared
 * accessories, creates the listeners named in SERVICE_LISTENERS, looks up the primary datasource
 * through JNDI, and starts one thread per Runnable class listed in pushservices.properties. Each
 * request fires the started listeners, runs the Service or Service2 handler, then fires the
 * completed listeners. An unknown service gets an HTML error page instead.
 */
package com.selbetra.webframework.servicehandler;

import com.selbetra.webframework.log.Log;
import com.selbetra.webframework.pushservice.PushService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class ServiceRouter extends HttpServlet implements Servlet {
	
	/*
	 * A Global datasource, globally accessible to all service
	 * handlers and other objects.
	 */
	public static DataSource datasource;
	/**
	 * Holds every servlet init parameter and is passed to each Service2 handler; being static, it
	 * is shared by all instances of this servlet.
	 */
	public static ServiceSharedAccessories accessories = new ServiceSharedAccessories();
		
	String appRootPath = null;
	/**
	 * Loaded on the first request that needs it and kept for later requests; if loading throws,
	 * the field stays null and the next request tries again.
	 */
	PropertiesConfiguration servicesConfiguration = null;
	PropertiesConfiguration pushServicesConfiguration = null;
	Log serviceRouterLog = Log.getLogger("com.selbetra.webframework.servicehandler.servicerouter");
	
	/**
	 * Filled once during init in the order the names are listed, and called in that order for
	 * every request.
	 */
	ArrayList<ServiceListener> serviceListeners = new ArrayList<ServiceListener>();

	public void init(ServletConfig servletConfig) throws ServletException {
		appRootPath = servletConfig.getServletContext().getRealPath("/");
		
		try {
			loadInitParameterNames(servletConfig,accessories);
			loadServiceListeners(servletConfig);			
			
			Context ctx = new InitialContext();
			Context envCtx = (Context) ctx.lookup("java:comp/env");
			// The primaryDatasource init parameter names the JNDI entry under java:comp/env. A
			// naming failure is only printed; accessories and listeners are loaded before it.
			String primaryDatasource = servletConfig.getInitParameter("primaryDatasource");
			
			datasource = (DataSource) envCtx.lookup(primaryDatasource);			
			
		} catch (NamingException e) {
			e.printStackTrace();
		}
		
		// Each key in this file is a push service name whose value is a class name; the class is
		// built with its no-argument constructor and run on its own thread, and a failure for one
		// key is printed without stopping the rest.
		String pushservicesConfigFile = appRootPath+"/pushservices.properties";
		File file = new File(pushservicesConfigFile);
		if( file.exists() ){
			try{
				if( pushServicesConfiguration == null ){
					pushServicesConfiguration = new PropertiesConfiguration(pushservicesConfigFile);
				}
				Iterator it = pushServicesConfiguration.getKeys();
				while(it.hasNext()){
					try{
						PushService.getEndPointsStore(); // to ensure the endpoint store is initialized before pushservice is started.
						String serviceName = (String)it.next();
						String serviceClassName = pushServicesConfiguration.getString( serviceName );
						if( serviceClassName != null && serviceClassName.trim().length()>0 ){
							serviceClassName = serviceClassName.trim();
							Class serviceClass = Class.forName( serviceClassName );
							Object serviceObject = serviceClass.newInstance();
							// Objects that are not Runnable are logged as errors and discarded; no
							// reference to a started thread is kept.
							if( serviceObject instanceof Runnable ){
								Thread pushServiceThread = new Thread((Runnable)serviceObject);
								pushServiceThread.start();
								serviceRouterLog.info("Started Push Service " + serviceName);
							}else{
								serviceRouterLog.error("FAILED to start Push Service " + serviceName + ". Please check if the class " + serviceClass +
										" implements Runnable.");
							}
						}	
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (Exception exc) {
						exc.printStackTrace();
					}					
				}		
			}catch(ConfigurationException e){
				serviceRouterLog.info("Push Services not created. Check pushservices.properties file.");
				e.printStackTrace();
			}
		}else{
			serviceRouterLog.info("Push Services not enabled. pushservices.properties file does not exist.");
		}
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// Throws ServiceRouterException for an empty or unknown selector, so neither the
			// listeners nor any handler run for it.
			ServiceDetails serviceDetails = getService(request);
			Object serviceObj = serviceDetails.getServiceObject();
			serviceDetails.setStartTime( new Date() );
			fireServiceStarted(serviceDetails);
			// A Service receives only the request and response, while a Service2 also receives the
			// shared accessories.
			if( serviceObj instanceof Service ){
				Service service = (Service)serviceObj;
				service.service(request, response);
			}else if(serviceObj instanceof Service2 ){
				Service2 service = (Service2)serviceObj;
				service.service(accessories,request, response);
			}			
			// The end time and completed listeners are reached only when the handler returns
			// normally; an exception skips them.
			serviceDetails.setEndTime( new Date() );
			fireServiceCompleted(serviceDetails);
		} catch (ServiceRouterException sre) {
			// Only an unknown service gets the HTML error page. Other exceptions go to the
			// container, which logs them and answers 500 unless the response is already sent.
			sendError(response);
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
	
	private void sendError(HttpServletResponse response) throws IOException{
		response.setContentType("text/html");
		OutputStream out = response.getOutputStream();
		String respStr = "<html><body> <div>ERROR - Invalid servcie request !! </div></body></html>";
		byte[] respBytes = respStr.getBytes();
		out.write(respBytes);
		// Closing the stream commits the response, so nothing more can be written to it.
		out.close();
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		// POST takes the whole GET path, including listeners and the error page.
		doGet(request, response);
	}

	/**
	 * Get the service handler for the request
	 * @param request
	 * @return
	 * @throws ServiceRouterException
	 */
	ServiceDetails getService(HttpServletRequest request) throws ServiceRouterException {
		ServiceDetails serviceDetails = new ServiceDetails();
		// "/app/report/" drops the trailing slash and selects "report". A URI of "/" leaves an
		// empty selector, which is an invalid service.
		String selector = request.getRequestURI();
		if( selector.endsWith("/") ){
			selector = selector.substring(0, selector.length()-1);
		}
		int idx = selector.lastIndexOf('/');		
		selector = selector.substring( idx+1 );
		
		if( selector == null || selector.trim().length() == 0 ){
			throw new ServiceRouterException("Invalid service"+selector);
		}else{
			serviceDetails.setServiceName( selector );
			// The test service name matches case-insensitively and gets a new TestService per
			// request without reading services.properties; version 1 marks it, while configured
			// handlers are version 2.
			if( selector.equalsIgnoreCase(Constants.TEST_SERVICE) ){
				serviceDetails.setServiceClass( "com.selbetra.webframework.servicehandler.TestService" );
				serviceDetails.setServiceVer(1);
				serviceDetails.setServiceObject( new TestService() );
				return serviceDetails;
			}else{
				Object serviceObject = getServiceFromConfigurations(selector);
				// Details are filled even when no handler is found, but the exception below then
				// discards them.
				serviceDetails.setServiceClass( serviceObject != null ? serviceObject.getClass().getCanonicalName() : null );
				serviceDetails.setServiceVer(2);
				serviceDetails.setServiceObject( serviceObject );
				if( serviceObject != null ){
					return serviceDetails;
				}
			}			
			throw new ServiceRouterException("Invalid service"+selector);
		}
	}
	
	/**
	 * Get the service handler for the service name.
	 * @param serviceName
	 * @return
	 */
	Object getServiceFromConfigurations(String serviceName){
		// Each call creates a fresh handler instance. A missing file, an unknown class or a
		// constructor failure is printed and turned into null, which getService reports as an
		// invalid service.
		try {
			if( servicesConfiguration == null ){
				servicesConfiguration = new PropertiesConfiguration(appRootPath+"/services.properties");
			}
			if( servicesConfiguration == null ){
				return null;
			}
			String serviceClassName = servicesConfiguration.getString(serviceName);
			if( serviceClassName != null && serviceClassName.trim().length()>0 ){
				serviceClassName = serviceClassName.trim();
				Class serviceClass = Class.forName( serviceClassName );
				Object serviceObject = serviceClass.newInstance();
				// A class implementing neither interface falls through to null.
				if(serviceObject instanceof com.selbetra.webframework.servicehandler.Service ){
					return serviceObject;
				}else if(serviceObject instanceof com.selbetra.webframework.servicehandler.Service2 ){
					return serviceObject;
				}
			}			
			return null;
		} catch (ConfigurationException ex) {
			ex.printStackTrace();
			return null;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (Exception exc) {
			exc.printStackTrace();
			return null;
		}	
	}
	
	private void loadInitParameterNames(ServletConfig servletConfig,ServiceSharedAccessories accessories){
		// Each parameter, including SERVICE_LISTENERS and primaryDatasource, is stored under its
		// own name.
		Enumeration paramNames = servletConfig.getInitParameterNames();
		while( paramNames.hasMoreElements() ){
			String param = (String)paramNames.nextElement();
			String value = servletConfig.getInitParameter(param);
			accessories.accessory(param, value);
		}
	}
	
	private void loadServiceListeners(ServletConfig servletConfig){
		String listenersList = servletConfig.getInitParameter("SERVICE_LISTENERS");
		if( listenersList != null ){
			// Names are split on commas without trimming, so a space around a name makes
			// Class.forName fail for that entry, which is printed while the others still load. A
			// class that is not a ServiceListener throws ClassCastException, which none of these
			// catches handle, so it escapes init.
			String list[] = listenersList.split(",");
			for(int i=0;i<list.length;i++){
				try {
					Class serviceListenerClass = Class.forName(list[i]);
					ServiceListener serviceListenerObject = (ServiceListener)serviceListenerClass.newInstance();
					if( serviceListenerObject != null ){
						serviceListeners.add(serviceListenerObject);
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Call all the listeners for this service request.
	 * @param serviceDetails
	 */
	private void fireServiceStarted(ServiceDetails serviceDetails){
		// A listener's runtime exception propagates into doGet and ends the request as a
		// ServletException before the handler runs.
		for(int i=0;i<serviceListeners.size();i++){
			serviceListeners.get(i).serviceStarted(serviceDetails);
		}
	}

	/**
	 * Call all the listeners for this service request.
	 * @param serviceDetails
	 */
	private void fireServiceCompleted(ServiceDetails serviceDetails){
		// Runs only after the handler returned normally.
		for(int i=0;i<serviceListeners.size();i++){
			serviceListeners.get(i).serviceCompleted(serviceDetails);
		}
	}
	
}
