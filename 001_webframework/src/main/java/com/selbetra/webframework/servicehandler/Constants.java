package com.selbetra.webframework.servicehandler;

/**
 * Constants for the service router
 */
public class Constants {
  public static String SERVICE_SELECTOR = "ciflinkswfss";
  public static String TEST_SERVICE = "test";
}
