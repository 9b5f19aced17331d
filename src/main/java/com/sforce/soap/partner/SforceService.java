package com.sforce.soap.partner;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.WebServiceFeature;

import java.net.URL;

import javax.xml.namespace.QName;

@WebServiceClient(name = "SforceService", 
                  wsdlLocation = "/com/sforce/soap/partner/partner.wsdl",
                  targetNamespace = "urn:partner.soap.sforce.com") 
public class SforceService extends Service {

    private final static URL SFORCESERVICE_WSDL_LOCATION;
    private final static WebServiceException SFORCESERVICE_EXCEPTION;
    private final static QName SFORCESERVICE_QNAME = new QName("urn:partner.soap.sforce.com", "SforceService");

    static {
        // The default WSDL is shipped in the jar beside this class. A missing one is saved here
        // rather than thrown. Throwing from a static initializer would make the class unloadable,
        // even for constructors that supply their own URL.
        URL url = SforceService.class.getResource("partner.wsdl");
        WebServiceException e = null;
        if (url == null) {
            e = new WebServiceException("partner.wsdl not found beside " + SforceService.class.getName());
        }
        SFORCESERVICE_WSDL_LOCATION = url;
        SFORCESERVICE_EXCEPTION = e;
    }

    /**
     * This constructor and the features-only one rethrow any saved WSDL error. The constructors
     * that take a URL never touch the default location.
     */
    public SforceService() {
        super(__getWsdlLocation(), SFORCESERVICE_QNAME);
    }
    
    public SforceService(WebServiceFeature ... features) {
        super(__getWsdlLocation(), SFORCESERVICE_QNAME, features);
    }

    public SforceService(URL wsdlLocation) {
        super(wsdlLocation, SFORCESERVICE_QNAME);
    }

    public SforceService(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SFORCESERVICE_QNAME, features);
    }

    public SforceService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public SforceService(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns Soap
     */
    @WebEndpoint(name = "Soap")
    public Soap getSoap() {
        // This QName must match a port of the service in the WSDL, or getPort cannot build the
        // proxy.
        return super.getPort(new QName("urn:partner.soap.sforce.com", "Soap"), Soap.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link jakarta.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns Soap
     */
    @WebEndpoint(name = "Soap")
    public Soap getSoap(WebServiceFeature... features) {
        return super.getPort(new QName("urn:partner.soap.sforce.com", "Soap"), Soap.class, features);
    }

    // Throws the error from finding the default WSDL, if there was one.
    private static URL __getWsdlLocation() {
        if (SFORCESERVICE_EXCEPTION != null) {
            throw SFORCESERVICE_EXCEPTION;
        }
        return SFORCESERVICE_WSDL_LOCATION;
    }

}
