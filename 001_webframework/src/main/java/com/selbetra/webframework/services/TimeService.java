/*
 * Returns the server's current date and time in a minimal HTML page. The time is formatted by
 * Date.toString, which uses the JVM default time zone.
 */
package com.selbetra.webframework.services;

import com.selbetra.webframework.servicehandler.Service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TimeService implements Service{
    public TimeService() {
    }

    public void service(HttpServletRequest request,
                        HttpServletResponse response) throws Exception {



        java.util.Date date = new java.util.Date();


        response.setContentType("text/html");

        java.io.OutputStream out = response.getOutputStream();

        String result = "<html><body>" + date.toString() + "</body></html>";

        // getBytes encodes the text with the platform default charset.
        out.write(result.getBytes());
        out.close();
    }
}
