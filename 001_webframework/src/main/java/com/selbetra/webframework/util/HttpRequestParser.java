/*
 * Holds no state. The constructor takes an HttpServletRequest and ignores it, v and f return null
 * for any name, and mv returns an empty array.
 */
package com.selbetra.webframework.util;

import javax.servlet.http.HttpServletRequest;

/** wrapper on the HttpServletRequest */
public class HttpRequestParser {

  HttpRequestParser(HttpServletRequest request){
  }
  
  
  public String v(String name){
    return null;
  }
  
  public String[] mv(String name){
    return new String[0];
  }
  
  public FileParam f(String name){
    return null;
  }
}
