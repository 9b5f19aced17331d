/*
 * Serves development-only HTTP requests: service rejects every call unless the devmode system
 * property is set and an admin delegate is logged in, then hands off to the standard method
 * dispatch. GET requests whose path ends in "/query" run the given SQL on the audit log connection
 * of the named configuration and return the rows as JSON. GET requests whose path ends in
 * "configOptions" return all configurations as JSON. POST replies "OK" and prints the request body
 * to standard output.
 */
package com.nortetix.mirror;

import com.nortetix.database.JDBCHelper;
import com.nortetix.io.IOUtils;
import com.nortetix.mirror.config.server.InterfaceDelegateServlet;
import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.mirror.model.MirrorConfig;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DevModeServlet extends HttpServlet {
  private static final Logger log = Logger.getLogger(DevModeServlet.class.getName());

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // Boolean.getBoolean is true only when the system property is set to "true"; otherwise the
    // request fails before any login check.
    if (!Boolean.getBoolean("com.nortetix.devmode")) {
      throw new IllegalStateException("This action is on available in devmode");
    }
    // Without a logged-in delegate the reply is 401 and doGet or doPost is never reached.
    if (InterfaceDelegateServlet.loggedInDelegate(req).isEmpty()) {
      log.warning("Refused DevMode request without an admin login: " + InterfaceDelegateServlet.describeRequest(req));
      resp.setStatus(401);
      return;
    }
    // Dispatches by HTTP method to doGet or doPost.
    super.service(req, resp);
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.getWriter().write("OK");
    BufferedReader reader = request.getReader();
    System.out.println("You entered " + IOUtils.readerAsString(reader, new StringBuilder()));
    reader.close();
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("application/json");
    try {
      // A path matching neither ending gets an empty body, still typed as JSON.
      if (request.getPathInfo().endsWith("/query")) {
        JDBCHelper.QueryData data = runQuery(request.getParameter("configId"), request.getParameter("sql"));
        MirrorConfig.jsonConfigMapper.writeValue(response.getWriter(), data);
      } else if (request.getPathInfo().endsWith("configOptions")) {
        List<? extends MirrorConfig> configs = configurations();
        MirrorConfig.jsonConfigMapper.writeValue(response.getWriter(), configs);
      }
    } catch (Exception e) {
      log.log(Level.SEVERE, "Error while processing DevMode request", e);
      response.setStatus(500);
      response.getWriter().write(e.getMessage());
    }
  }

  JDBCHelper.QueryData runQuery(String configId, String sql) throws Exception {
    SyncServer syncServer = SyncServer.getInstance();
    // The SQL executes inside the callback given to invokeNow, on that audit log's own connection,
    // and the resulting rows become the method's result.
    return syncServer.getAuditLogServiceFor(syncServer.getConfigById(configId, true), true).invokeNow(auditLog -> {
      return new JDBCHelper(auditLog.getConnection()).executeQueryRows(sql);
    });
  }

  List<? extends MirrorConfig> configurations() {
    return SyncServer.getInstance().getConfigurations();
  }
}
