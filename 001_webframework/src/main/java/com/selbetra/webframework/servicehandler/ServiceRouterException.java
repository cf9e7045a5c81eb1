package com.selbetra.webframework.servicehandler;

/**
 * Exception that is thrown from the ServiceRouter
 */
public class ServiceRouterException extends Exception {
  public ServiceRouterException(String message) {
    super(message);
  }

}
