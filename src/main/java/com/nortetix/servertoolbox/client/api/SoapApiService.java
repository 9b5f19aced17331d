/*
 * Builds JAX-WS client proxies for SoapApi. A static block parses the built-in service description
 * URL once. If that parse fails, the error is stored rather than thrown, and the constructors
 * without a URL rethrow it through __getWsdlLocation. Constructors that take a URL never touch
 * that default.
 */
package com.nortetix.servertoolbox.client.api;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.WebServiceFeature;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;

@WebServiceClient(name = "SoapApiService", targetNamespace = "http://api.servertoolbox.nortetix.com/", wsdlLocation = "http://localhost:8080/MS/fmServerAdminSOAP?wsdl")
public class SoapApiService
    extends Service
{

    private final static URL SOAPAPISERVICE_WSDL_LOCATION;
    /**
     * After class initialisation exactly one of this and the location field is non-null.
     */
    private final static WebServiceException SOAPAPISERVICE_EXCEPTION;
    private final static QName SOAPAPISERVICE_QNAME = new QName("http://api.servertoolbox.nortetix.com/", "SoapApiService");

    static {
        URL url = null;
        WebServiceException e = null;
        // Catching here keeps a bad URL from failing class loading, so the error surfaces later as
        // a WebServiceException.
        try {
            url = new URL("http://localhost:8080/MS/fmServerAdminSOAP?wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        SOAPAPISERVICE_WSDL_LOCATION = url;
        SOAPAPISERVICE_EXCEPTION = e;
    }

    /**
     * Throws the stored WebServiceException if the built-in URL failed to parse.
     */
    public SoapApiService() {
        super(__getWsdlLocation(), SOAPAPISERVICE_QNAME);
    }

    public SoapApiService(WebServiceFeature... features) {
        super(__getWsdlLocation(), SOAPAPISERVICE_QNAME, features);
    }

    /**
     * Passing a URL here points the client at another server while keeping the fixed service
     * QName.
     */
    public SoapApiService(URL wsdlLocation) {
        super(wsdlLocation, SOAPAPISERVICE_QNAME);
    }

    public SoapApiService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, SOAPAPISERVICE_QNAME, features);
    }

    public SoapApiService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public SoapApiService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns SoapApi
     */
    @WebEndpoint(name = "SoapApiPort")
    public SoapApi getSoapApiPort() {
        // The port QName has to name a port in the loaded description, or getPort cannot create
        // the proxy.
        return super.getPort(new QName("http://api.servertoolbox.nortetix.com/", "SoapApiPort"), SoapApi.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link jakarta.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns SoapApi
     */
    @WebEndpoint(name = "SoapApiPort")
    public SoapApi getSoapApiPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://api.servertoolbox.nortetix.com/", "SoapApiPort"), SoapApi.class, features);
    }

    private static URL __getWsdlLocation() {
        // The same stored exception instance is thrown on every call.
        if (SOAPAPISERVICE_EXCEPTION!= null) {
            throw SOAPAPISERVICE_EXCEPTION;
        }
        return SOAPAPISERVICE_WSDL_LOCATION;
    }

}
