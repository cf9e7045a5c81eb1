/*
 * Answers the router's built-in test request with a fixed HTML page that reports the handler is
 * running; it needs no datasource, so it implements Service rather than Service2.
 */
package com.selbetra.webframework.servicehandler;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestService implements Service{

    public void service(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        OutputStream out = response.getOutputStream();
        byte[] respBytes = "<html><body> <div>ServiceHandler is running !! </div></body></html>".getBytes();
        out.write(respBytes);
        out.close();

    }
}
