/*
 * Declares the SOAP operations the client calls, as a JAX-WS interface whose proxy comes from
 * SoapApiService.getSoapApiPort. For each call the runtime wraps the String arguments in a request
 * element named by RequestWrapper, sending them as arg0, arg1 and so on with an empty namespace,
 * and unwraps the reply through the ResponseWrapper class. getAllDatabases returns the Database
 * list held in the return elements of GetAllDatabasesResponse. hostDatabase and
 * validateCredentials return nothing, as their response types are empty. Only hostDatabase
 * declares checked faults, which arrive as the three _Exception classes carrying their fault
 * beans.
 */
package com.nortetix.servertoolbox.client.api;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.Action;
import jakarta.xml.ws.FaultAction;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.util.List;

/**
 * The name and target namespace here, and the namespaces repeated in every wrapper and Action
 * annotation below, have to agree with the service description the proxy is built from. Changing
 * one of them without the others breaks message binding.
 */
@WebService(name = "SoapApi", targetNamespace = "http://api.servertoolbox.nortetix.com/")
@XmlSeeAlso({
    // Naming ObjectFactory brings its registry into the JAXB context, so the wrapper, fault bean
    // and Database classes it creates, and its element declarations, are known when messages are
    // marshalled and unmarshalled.
    ObjectFactory.class
})
public interface SoapApi {


    /**
     * 
     * @param arg1
     * @param arg0
     * @return
     *     returns java.util.List<com.nortetix.servertoolbox.client.api.Database>
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAllDatabases", targetNamespace = "http://api.servertoolbox.nortetix.com/", className = "com.nortetix.servertoolbox.client.api.GetAllDatabases")
    @ResponseWrapper(localName = "getAllDatabasesResponse", targetNamespace = "http://api.servertoolbox.nortetix.com/", className = "com.nortetix.servertoolbox.client.api.GetAllDatabasesResponse")
    @Action(input = "http://api.servertoolbox.nortetix.com/SoapApi/getAllDatabasesRequest", output = "http://api.servertoolbox.nortetix.com/SoapApi/getAllDatabasesResponse")
    public List<Database> getAllDatabases(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1);

    /**
     * 
     * @param arg2
     * @param arg1
     * @param arg0
     * @param arg3
     * @throws FeedbackException_Exception
     * @throws IOException_Exception
     * @throws LoginFailedException_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "hostDatabase", targetNamespace = "http://api.servertoolbox.nortetix.com/", className = "com.nortetix.servertoolbox.client.api.HostDatabase")
    @ResponseWrapper(localName = "hostDatabaseResponse", targetNamespace = "http://api.servertoolbox.nortetix.com/", className = "com.nortetix.servertoolbox.client.api.HostDatabaseResponse")
    @Action(input = "http://api.servertoolbox.nortetix.com/SoapApi/hostDatabaseRequest", output = "http://api.servertoolbox.nortetix.com/SoapApi/hostDatabaseResponse", fault = {
        @FaultAction(className = IOException_Exception.class, value = "http://api.servertoolbox.nortetix.com/SoapApi/hostDatabase/Fault/IOException"),
        @FaultAction(className = FeedbackException_Exception.class, value = "http://api.servertoolbox.nortetix.com/SoapApi/hostDatabase/Fault/FeedbackException"),
        @FaultAction(className = LoginFailedException_Exception.class, value = "http://api.servertoolbox.nortetix.com/SoapApi/hostDatabase/Fault/LoginFailedException")
    })
    public void hostDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        String arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        String arg3)
        throws FeedbackException_Exception, IOException_Exception, LoginFailedException_Exception
    ;

    /**
     * 
     * @param arg1
     * @param arg0
     */
    @WebMethod
    @RequestWrapper(localName = "validateCredentials", targetNamespace = "http://api.servertoolbox.nortetix.com/", className = "com.nortetix.servertoolbox.client.api.ValidateCredentials")
    @ResponseWrapper(localName = "validateCredentialsResponse", targetNamespace = "http://api.servertoolbox.nortetix.com/", className = "com.nortetix.servertoolbox.client.api.ValidateCredentialsResponse")
    @Action(input = "http://api.servertoolbox.nortetix.com/SoapApi/validateCredentialsRequest", output = "http://api.servertoolbox.nortetix.com/SoapApi/validateCredentialsResponse")
    public void validateCredentials(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1);

}
