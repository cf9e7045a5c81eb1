package com.selbetra.webframework.servicehandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implement this interface to provide servicec which needs a datasource
 * connection to do what is needed.
 */
public interface Service2 {
  /**
   * service method to do whatever needs to be done. After doing the work,
   * write response to the response. 
   * 
   * @param accessories ServiceSharedAccessories. Use this to get datasource connection etc.
   * @param request HttpServletRequest. Request parameter will come from this.
   * @param response HttpServletResponse. Write result into this.
   * @throws Exception if the service fails
   */
  void service(ServiceSharedAccessories accessories, HttpServletRequest request,
      HttpServletResponse response) throws Exception;
}
