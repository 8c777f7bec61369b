// Stand-in for the host program (i-net server API): a method of the web interface, called with JSON request data.
package com.inet.remote.gui.angular;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * A service method of the web interface; the host reads IN from the request's JSON and answers OUT as JSON.
 * @param <IN> the request data
 * @param <OUT> the response data
 */
public abstract class ServiceMethod<IN, OUT>
{
    /**
     * @return the name the client calls
     */
    public abstract String getMethodName();

    /**
     * @return the kind of method
     */
    public abstract short getMethodType();

    /**
     * Runs the method.
     * @param request the request
     * @param response the response
     * @param data the request data
     * @return the response data
     * @throws IOException if it fails
     */
    public abstract OUT invoke( HttpServletRequest request, HttpServletResponse response, IN data ) throws IOException;
}
