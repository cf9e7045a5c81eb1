package com.selbetra.webframework.servicehandler;

import com.selbetra.webframework.pushservice.PushService;

import java.io.IOException;
import java.io.OutputStream;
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

/**
 * ServiceRouter is a servlet designed to provide a service to the client. The
 * servlet will give the response in text/html. ( it could be text/xml also )
 * 
 * A request to the service is of the following format:
 * <ServiceRouterPath>/(serviceName)
 * 
 * Where ServiceRouterPath will be some path on your server, where the
 * serviceRouter servlet is mounted.
 * 
 * serviceName will be a two word or a single word name which the serviceRouter
 * will translate to a service name.
 * 
 * Example: The following path would translate to service named scrollservice.
 * http://yourserver.example/ciflinkswfss/scrollservice
 * 
 * The serviceRouter translates the above name (scrollservice) to a Class that
 * will do the work. All the classes implements an interface either Service or
 * Service2 which provide a service method. 
 * 
 * This servlet also accepts POST and will respond to the service in the same
 * way.
 */
public class ServiceRouter extends HttpServlet implements Servlet {
  /**
   * Datasource. This will be populated during init. via JNDI lookup
   */
  public static DataSource datasource = null;

  /**
   * common accessories object
   */

  public static ServiceSharedAccessories accessories = 
      new ServiceSharedAccessories();

  /**
   * Path of the servlet (wfServiceRouter) application root.
   */
  String appRootPath = null;

  /**
   * Property configuration, holding information about the services.
   */
  PropertiesConfiguration servicesConfiguration = null;

  /**
   * Property configuration, holding information about the Push services
   * configuration.
   */
  PropertiesConfiguration pushServicesConfiguration = null;

  /**
   * init method of the servlet. This looks up the datasource, loads the init
   * parameters into the shared accessories and starts the push services.
   *
   * @param servletConfig ServletConfig object, containing informaiton about the
   *        servlet and context
   * @throws ServletException if initialization fails
   */
  public void init(ServletConfig servletConfig) throws ServletException {

    appRootPath = servletConfig.getServletContext().getRealPath("/");
    try {
      // Loaded first, so a failed lookup leaves only the datasource unset.
      loadInitParameterNames(servletConfig, accessories);

      Context initContext = new InitialContext();
      Context envCtx = (Context) initContext.lookup("java:comp/env");
      String primaryDatasourceName = 
          servletConfig.getInitParameter("primaryDatasource");
      datasource = (DataSource) envCtx.lookup(primaryDatasourceName);

    } catch (NamingException e) {
      e.printStackTrace();
    }

    try {
      if (pushServicesConfiguration == null)
        pushServicesConfiguration = 
            new PropertiesConfiguration(appRootPath + "/pushservices.properties");
      for (Iterator i = pushServicesConfiguration.getKeys(); i.hasNext();) {

        try {
          PushService.getEndPointsStore();
          String serviceName = (String) i.next();
          String serviceClassName = 
              pushServicesConfiguration.getString(serviceName);
          if (serviceClassName == null || 
              serviceClassName.trim().length() <= 0) {
            continue;
          }
          serviceClassName = serviceClassName.trim();
          Class serviceClass = Class.forName(serviceClassName);
          Object serviceObject = serviceClass.newInstance();
          if (serviceObject instanceof Runnable) {
            Thread pushServiceThread = new Thread((Runnable) serviceObject);
            pushServiceThread.start();
            System.out.println("Started Push Service " + serviceName);
            continue;
          }
          System.out.println("FAILED to start Push Service " + serviceName + 
                             ". Please check if the class " + serviceClass + 
                             " implements Runnable.");

        } catch (java.lang.ClassNotFoundException e) {
          e.printStackTrace();
        } catch (Exception exc) {
          exc.printStackTrace();
        }

      }

    } catch (org.apache.commons.configuration.ConfigurationException e) {
      System.out.println("Push Services not created. Check pushservices.properties file.");
      e.printStackTrace();
    }
  }

  /**
   * service method to provide service to the client based on the path info.
   * 
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws javax.servlet.ServletException ServletException
   * @throws java.io.IOException IOException
   */
  protected void doGet(HttpServletRequest request, 
                       HttpServletResponse response)
      throws javax.servlet.ServletException, java.io.IOException {

    try {
      Object serviceObj = getService(request);
      if (serviceObj instanceof Service) {
        ((Service) serviceObj).service(request, response);
      } else if (serviceObj instanceof Service2) {
        ((Service2) serviceObj).service(accessories, request, response);
      }
    } catch (ServiceRouterException sre) {
      sendError(response);
    } catch (Exception e) {
      // The container logs it and answers 500 unless the response is already sent.
      throw new ServletException(e);
    }

  }

  private void sendError(HttpServletResponse response) throws IOException {
    response.setContentType("text/html");
    OutputStream out = response.getOutputStream();
    byte[] respBytes = 
      "<html><body> <div>ERROR - Invalid servcie request !! </div></body></html>".getBytes();
    out.write(respBytes);
    out.close();

  }

  /**
   * POST accept method
   * 
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws javax.servlet.ServletException throws exception
   * @throws java.io.IOException throws exception
   */
  protected void doPost(HttpServletRequest request, 
                        HttpServletResponse response)
      throws javax.servlet.ServletException, java.io.IOException {
    doGet(request, response);
  }

  /**
   * main method that examines the requrest strings and returns the service
   * object
   * 
   * @param request HttpServletRequest
   * @throws ServiceRouterException servicerouter exception
   * @return the service object, or null if the request names no service
   */
  Object getService(HttpServletRequest request) throws ServiceRouterException {

    String selector = request.getRequestURI();
    if (selector.endsWith("/")) {
      selector = selector.substring(0, selector.length() - 1);
    }
    int idx = selector.lastIndexOf('/');
    selector = selector.substring(idx + 1);

    if (selector == null || selector.trim().length() == 0) {
      return null;
    } else if (selector.equalsIgnoreCase(Constants.TEST_SERVICE)) {
      return new com.selbetra.webframework.servicehandler.TestService();
    } else {

      Object serviceObject = getServiceFromConfigurations(selector);
      if (serviceObject != null) {
        return serviceObject;
      }
      throw new ServiceRouterException("Invalid service" + selector);
    }

  }

  /**
   * get named service from the services.properties file. This method returns
   * null if these are no classes defined for this service.
   * 
   * @param serviceName - String
   * @return Object
   */
  Object getServiceFromConfigurations(String serviceName) {

    try {
      if (servicesConfiguration == null) {
        servicesConfiguration = 
            new PropertiesConfiguration(appRootPath + "/services.properties");
      }
      if (servicesConfiguration == null) {
        return null;
      }
      String serviceClassName = servicesConfiguration.getString(serviceName);
      if (serviceClassName == null || serviceClassName.trim().length() <= 0) {
        return null;
      }
      serviceClassName = serviceClassName.trim();
      Class serviceClass = Class.forName(serviceClassName);
      Object serviceObject = serviceClass.newInstance();
      if (serviceObject instanceof com.selbetra.webframework.servicehandler.Service) {
        return serviceObject;
      }
      if (serviceObject instanceof com.selbetra.webframework.servicehandler.Service2) {
        return serviceObject;
      }

    } catch (ConfigurationException ex) {
      ex.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (Exception exc) {
      exc.printStackTrace();
    }

    return null;
  }

  private void loadInitParameterNames(ServletConfig servletConfig, 
                                      ServiceSharedAccessories accessories) {
    for (Enumeration e = servletConfig.getInitParameterNames(); 
         e.hasMoreElements();) {
      String param = (String) e.nextElement();
      String value = servletConfig.getInitParameter(param);
      accessories.accessory(param, value);
    }
  }
}
