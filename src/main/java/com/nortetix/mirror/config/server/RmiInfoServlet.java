package com.nortetix.mirror.config.server;

import com.nortetix.net.LocalhostLookup;
import com.nortetix.servlet.ServletUtil;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.logging.Logger;

public class RmiInfoServlet extends HttpServlet {
	private String localhostName;
	private String contextName;

	private static final Logger log = Logger.getLogger(RmiInfoServlet.class.getName());

	/**
	 * Called by the server (via the <code>service</code> method)
	 * to indicate that this servlet is being placed into service.
	 *
	 * @param config the servlet configuration object
	 * 
	 * @exception ServletException if an exception occurs that interrupts the
	 *            servlet's normal operation
	 */
	@Override
	public void init(ServletConfig config) 	throws ServletException {
		// always call super.init so that getServletConfig will work
		super.init(config);
		// Looked up once at startup. When null, every request gets back the host name it used.
		localhostName = LocalhostLookup.getLocalhostName();
		contextName = ServletUtil.getContextName(config.getServletContext(), "MirrorSync");
	}

  /** 
   * Process the HTTP GET Request.
   * 
   * @param req an {@link HttpServletRequest} object that
   *        contains the request the client has made
   *        of the servlet
   *        
   * @param resp an {@link HttpServletResponse} object that
   *        contains the response the servlet sends
   *        to the client
   *
   * @exception IOException if an input or output error is 
   *          detected when the servlet handles the GET request
   *
   * @exception ServletException if the request for the GET
   *            cannot be handled
   */
	@Override
  	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	  	String requestedHost = req.getServerName();
	  	String resultHost = null;
		if (localhostName == null)
	  		resultHost = requestedHost;
	  	else if ("localhost".equals(requestedHost) || "127.0.0.1".equals(requestedHost))
			resultHost = localhostName;
		else
			resultHost = requestedHost;
	  	// The result travels in the two headers. The body text is always the same.
	  	resp.setHeader("context-name", contextName);
	  	resp.setHeader("hostname", resultHost);
	  	resp.getWriter().write("MirrorSync RmiInfoServlet");
  	}
}
