/*
 * Starts a loopback HTTP server and publishes itself on it in the constructor, so the endpoint
 * serves requests before addDatabase seeds any files. Because of that, every method that touches
 * the file maps is synchronized on the instance. getAllDatabases hands out copies, so only
 * hostDatabase changes a stored file's status, id and client count. close stops the endpoint
 * before the HTTP server it was published on.
 */
package stubs.soap;

import com.nortetix.servertoolbox.client.api.Database;
import com.nortetix.servertoolbox.client.api.FeedbackException;
import com.nortetix.servertoolbox.client.api.FeedbackException_Exception;
import com.nortetix.servertoolbox.client.api.IOException_Exception;
import com.nortetix.servertoolbox.client.api.LoginFailedException;
import com.nortetix.servertoolbox.client.api.LoginFailedException_Exception;
import com.nortetix.servertoolbox.client.api.SoapApi;
import com.sun.net.httpserver.HttpServer;

import jakarta.jws.WebService;
import jakarta.xml.ws.Endpoint;
import jakarta.xml.ws.WebServiceException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * Stand-in for the server toolbox's SOAP API (port {@code SoapApiPort} of {@code SoapApiService}), the
 * FileMaker Server admin service that cannot be had here: a JAX-WS endpoint on localhost implementing
 * {@link SoapApi} over database files kept in memory. One admin account is accepted; a file is hosted
 * by hostDatabase (status CLOSED becomes NORMAL, with an id), an encrypted one only with its encryption
 * password. A wrong login is a LoginFailedException fault (an unchecked SOAP fault where the operation
 * declares none), an unknown file an IOException fault and a refused request a FeedbackException fault.
 * <p>
 * Clients load the WSDL from {@link #getAddress()} + {@code "?wsdl"}.
 * Run: {@code java stubs.soap.ServerToolboxStandIn [port [user password]]} (port 0 picks a free one).
 */
@WebService(endpointInterface = "com.nortetix.servertoolbox.client.api.SoapApi", serviceName = "SoapApiService",
        portName = "SoapApiPort", targetNamespace = "http://api.servertoolbox.nortetix.com/")
public class ServerToolboxStandIn implements SoapApi, AutoCloseable {
    private static final Logger log = Logger.getLogger(ServerToolboxStandIn.class.getName());
    static final String PATH = "/MS/fmServerAdminSOAP";
    static final String CLOSED = "CLOSED", HOSTED = "NORMAL";

    private final String user;
    private final String password;
    /** The database files by path, with the encryption password of each encrypted one. */
    private final Map<String, Database> files = new LinkedHashMap<>();
    private final Map<String, String> encryptionPasswords = new LinkedHashMap<>();
    private int nextId = 1;
    private final HttpServer http;
    private final Endpoint endpoint;

    public ServerToolboxStandIn(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.start();
        endpoint = Endpoint.create(this);
        endpoint.publish(http.createContext(PATH));
        log.info("Server toolbox stand-in listening at " + getAddress());
    }

    /** The endpoint's address, e.g. {@code http://localhost:8123/MS/fmServerAdminSOAP}. */
    public String getAddress() {
        return "http://localhost:" + http.getAddress().getPort() + PATH;
    }

    /** Puts a closed database file on the server; encryptionPassword is null for an unencrypted file. */
    public synchronized void addDatabase(String file, long size, String encryptionPassword) {
        Database db = new Database();
        db.setFile(file);
        db.setFilename(file.substring(file.lastIndexOf('/') + 1));
        db.setName(db.getFilename().replaceFirst("\\.[^.]*$", ""));
        db.setSize(size);
        db.setEncrypted(encryptionPassword != null);
        db.setStatus(CLOSED);
        files.put(file, db);
        if (encryptionPassword != null) {
            encryptionPasswords.put(file, encryptionPassword);
        }
    }

    @Override
    public synchronized List<Database> getAllDatabases(String arg0, String arg1) {
        if (!loginOk(arg0, arg1)) {
            throw new WebServiceException("Login failed for " + arg0);
        }
        List<Database> result = new ArrayList<>();
        for (Database db : files.values()) {
            result.add(copy(db));
        }
        return result;
    }

    @Override
    public synchronized void hostDatabase(String arg0, String arg1, String arg2, String arg3)
            throws FeedbackException_Exception, IOException_Exception, LoginFailedException_Exception {
        if (!loginOk(arg0, arg1)) {
            LoginFailedException info = new LoginFailedException();
            info.setMessage("Login failed for " + arg0);
            throw new LoginFailedException_Exception(info.getMessage(), info);
        }
        Database db = files.get(arg2);
        if (db == null) {
            com.nortetix.servertoolbox.client.api.IOException info = new com.nortetix.servertoolbox.client.api.IOException();
            info.setMessage("No database file " + arg2);
            throw new IOException_Exception(info.getMessage(), info);
        }
        if (HOSTED.equals(db.getStatus())) {
            throw feedback(db.getFilename() + " is already hosted");
        }
        if (db.isEncrypted() && !Objects.equals(encryptionPasswords.get(arg2), arg3)) {
            throw feedback("Wrong encryption password for " + db.getFilename());
        }
        db.setStatus(HOSTED);
        db.setId(nextId++);
        db.setClients(0);
        log.info("Hosted " + arg2);
    }

    @Override
    public void validateCredentials(String arg0, String arg1) {
        if (!loginOk(arg0, arg1)) {
            throw new WebServiceException("Login failed for " + arg0);
        }
    }

    private boolean loginOk(String name, String pass) {
        return user.equals(name) && password.equals(pass);
    }

    private static FeedbackException_Exception feedback(String message) {
        FeedbackException info = new FeedbackException();
        info.setMessage(message);
        return new FeedbackException_Exception(message, info);
    }

    private static Database copy(Database db) {
        Database c = new Database();
        c.setClients(db.getClients());
        c.setEncrypted(db.isEncrypted());
        c.setExtendedPrivileges(db.getExtendedPrivileges());
        c.setFile(db.getFile());
        c.setFilename(db.getFilename());
        c.setId(db.getId());
        c.setName(db.getName());
        c.setSize(db.getSize());
        c.setStatus(db.getStatus());
        return c;
    }

    @Override
    public void close() {
        endpoint.stop();
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ServerToolboxStandIn toolbox = new ServerToolboxStandIn(port, args.length > 2 ? args[1] : "admin", args.length > 2 ? args[2] : "admin");
        String dir = "filelinux:/opt/FileMaker/FileMaker Server/Data/Databases/";
        toolbox.addDatabase(dir + "Contacts.fmp12", 1_245_184, null);
        toolbox.addDatabase(dir + "Invoices.fmp12", 3_407_872, null);
        toolbox.addDatabase(dir + "Payroll.fmp12", 786_432, "secret");
        System.out.println("Server toolbox stand-in at " + toolbox.getAddress() + " (WSDL: " + toolbox.getAddress() + "?wsdl)");
    }
}
