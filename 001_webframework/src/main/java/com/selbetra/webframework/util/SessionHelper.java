/*
 * Wraps one HttpSession and stores a single Serializable object in it under a fixed attribute key.
 * The request constructor picks up an existing session without creating one. Only that constructor
 * can later call createSession, because the session-only constructor leaves request null. Setting
 * or reading the object without a session throws NoSessionException.
 */
package com.selbetra.webframework.util;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Session helper for CIF Link.
 */
public class SessionHelper {

  private static String SESSION_KEY = "CIFLINKSWFSESSIONKEY";

  HttpServletRequest request = null;
  HttpSession session = null;

  public SessionHelper(HttpServletRequest request) {
    this.request = request;
    session = request.getSession(false);

  }

  public SessionHelper(HttpSession session) {
    this.session = session;
  }

  public boolean isSession() {
    return session != null;
  }

  public void createSession() throws HasSessionException {

    if (session != null) {
      throw new HasSessionException();      
    }

    session = request.getSession(true);
  }

  public void setSessionObject(Serializable sObject)
      throws NoSessionException {

    if (session == null) {
      throw new NoSessionException();
    }
    session.setAttribute(SESSION_KEY, sObject);
  }

  public Serializable getSesionObject() throws NoSessionException {
    if (session == null) {
      throw new NoSessionException();
    }

    return 
        (Serializable) session.getAttribute(SESSION_KEY);
  }

  /** returns the ID of the session - or null if there is no session */
  public String getId() {
    if (session != null) {
      return session.getId();
    }
    return null;
  }

  /**
   * Needs a live session; with none, removeAttribute throws NullPointerException. Afterwards
   * isSession returns false.
   */
  public void endSession() {

    session.removeAttribute(SESSION_KEY);
    session.invalidate();
    session = null;
  }
}
