package com.selbetra.webframework.servicehandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implement this Interface to provide service that needs nothing - no database
 * connection, no jndi connection etc.
 */
public interface Service {

  /**
   * service method to do whatever needs to be done. After doing the work,
   * write response to the response. 
   * 
   * @param request HttpServletRequest. Request parameter will come from this.
   * @param response HttpServletResponse. Write result into this.
   * @throws Exception if the service fails
   */
  void service(HttpServletRequest request, HttpServletResponse response)
      throws Exception;
}
