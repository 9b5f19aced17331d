/*
 * Checks login attempts from the configuration client and, on success, hands back a new
 * ConfigServerImpl bound to the shared SyncServer. A handler is built either with admin
 * credentials or with a stored startup error. With a startup error, every login fails with that
 * error. Otherwise login runs three checks in order: the startup error, then the client version
 * against a required minimum, then the username and password hash. An obsolete client receives
 * download URLs for both macOS and Windows, built by the same helper that serves browser requests.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.core.FeedbackException;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.mirror.model.MirrorConfigLogin;
import com.nortetix.mirror.model.MirrorConfigServer;
import com.nortetix.mirror.model.ObsoleteVersionException;
import com.nortetix.security.LoginFailedException;
import com.nortetix.servlet.UserAgent;
import com.nortetix.shared.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles logins from the configuration client.
 */
public class LoginHandler implements MirrorConfigLogin {

    private static final Logger log = Logger.getLogger(LoginHandler.class.getName());
    /**
     * Null when the handler was built from a startup error; login throws before it could reach
     * this value in that case.
     */
    private final transient SyncServer syncServer;
    /**
     * Compared case-insensitively with the login username; login is refused outright unless both
     * this field and the hash below are non-null.
     */
    private String adminUsername;
    /**
     * Compared with the output of StringUtils.generateMD5HashString by exact string equality, so
     * it must be stored in that same form.
     */
    private String adminPasswordHash;

    /**
     * Exception at startup.  Any attempt to login with this server will return this exception stack trace.
     * If {@code null}, ignored
     */
    private Throwable startupError;

    /**
     * Either credential may be null, which leaves the server in a state where every login is
     * refused with a reinstall message.
     */
    public LoginHandler(final SyncServer syncServer, @Nullable final String adminUsername, @Nullable final String adminPasswordHash) throws RemoteException {
        log.info("Creating LoginHandler");
        this.syncServer = syncServer;
        this.adminUsername = adminUsername;
        this.adminPasswordHash = adminPasswordHash;
    }

    /**
     * Construct a "failed" installation feedback object that will be returned when trying to connect.
     */
    public LoginHandler(final Throwable startupError) {
        // Credentials stay null here, but login never checks them because the startup error check
        // comes first.
        this.syncServer = null;
        this.startupError = startupError;
    }

    /**
     * Get the client download URL for the operating system of the given user agent
     * @param userAgent request's {@code User-Agent:} value
     */
    public static URL getClientDownloadUrl(String userAgent) {
        UserAgent agent = UserAgent.parse(userAgent);
        // Anything the parser does not report as the macOS family falls through to the Windows
        // download in the helper below.
        return getClientDownloadUrl(agent.getOperatingSystemFamily());
    }

    private static URL getClientDownloadUrl(UserAgent.OperatingSystemFamily os) {
        DeploymentInfo deploymentInfo = DeploymentInfo.getApplicationInstance();
        // The clientVersion deployment property overrides the version; without it the server's own
        // deployment version is used, so client and server downloads match by default.
        final String clientVersionString = deploymentInfo.getProperty("clientVersion", deploymentInfo.getVersion());
        try {
            // Only macOS gets the app bundle archive; every other family, including Linux or an
            // unknown agent, gets the Windows archive.
            if (os == UserAgent.OperatingSystemFamily.OSX) {
                return new URL("https://downloads.vendor.example/plugins/MirrorSync/osx/Vendor%20MirrorSync%20Config%20Client%20" + clientVersionString + ".app.zip");
            }
            else {
                // Assume windows client
                return new URL("https://downloads.vendor.example/plugins/MirrorSync/win/Vendor%20MirrorSync%20Config%20Client%20" + clientVersionString + ".zip");
            }
        } catch (MalformedURLException e) {
            // The address is a fixed pattern plus a version string, so this is only reached if
            // that string breaks URL syntax; it is rethrown unchecked so callers need not handle
            // it.
            throw new RuntimeException(e);
        }
    }

    protected SyncServer getSyncServer() {
        return syncServer;
    }

    /**
     * Return an interface to the MirrorSync configuration.
     *
     * @param username      the username for this connected session
     * @param password      user password
     * @param clientVersion client configuration version
     * @return server instance if username/password is valid
     * @throws LoginFailedException     if login fails
     * @throws FeedbackException if a startup error was stored
     */
    @NotNull
    @Override
    public MirrorConfigServer login(String username, String password, @Nullable String clientVersion) throws LoginFailedException, RemoteException, FeedbackException {
        // Report startup error
        if (startupError != null) {
            // The full stack trace is logged on the server, while the client receives only the
            // throwable's toString text.
            log.log(Level.WARNING, "Encountered stored startup error", startupError);
            throw new FeedbackException(startupError.toString());
        }

        // Disallow client versions older than what the server requires
        if (clientVersion != null) {
            // Versions are compared as floats. A client sending "6.0" against a required "6.1"
            // gives 6.0 < 6.1 and is rejected. A non-numeric string makes parseFloat throw
            // NumberFormatException. A null version skips the check entirely.
            float clientVersionFloat = Float.parseFloat(clientVersion);
            // The clientVersionRequired deployment property sets the minimum; the literal is used
            // only when that property is absent.
            float requiredVersion = Float.parseFloat(DeploymentInfo.getApplicationInstance().getProperty("clientVersionRequired", "5.9047"));
            if (clientVersionFloat < requiredVersion) {
                // The required version is echoed back as String.valueOf of the parsed float, so it
                // may be formatted differently from the property text.
                ObsoleteVersionException exception = new ObsoleteVersionException("The MirrorSync configuration client needs to be version " + requiredVersion + " or later to work with the server.", String.valueOf(requiredVersion));
                // Both platform URLs are attached because the server cannot tell which operating
                // system the configuration client runs on.
                exception.setMacDownloadUrl(getClientDownloadUrl(UserAgent.OperatingSystemFamily.OSX));
                exception.setWinDownloadUrl(getClientDownloadUrl(UserAgent.OperatingSystemFamily.WindowsNT));
                throw exception;
            }
        }

        if (adminUsername != null && adminPasswordHash != null) {
            // Validate password against whatever password hash we have stored
            if (adminUsername.equalsIgnoreCase(username)) {
                // Only the hash of the password is compared; the plain password is neither stored
                // nor logged.
                String hashedString = StringUtils.generateMD5HashString(password);
                if (adminPasswordHash.equals(hashedString)) {
                    log.info("Successful login from configuration client version '" + clientVersion + " at " + new Date() + " with username " + adminUsername);
                    // A fresh ConfigServerImpl is created for each successful login, all sharing
                    // this handler's SyncServer.
                    return new ConfigServerImpl(syncServer);
                }
            }
            // A wrong username and a wrong password produce the same message, which names only the
            // username the client supplied.
            final String message = "Login attempt failed for username " + username;
            log.log(Level.WARNING, message);
            throw new LoginFailedException(message);
        } else {
            throw new LoginFailedException("You cannot login because the admin username and password are not set on the server. Re-run the installer to fix this.");
        }
    }
}
