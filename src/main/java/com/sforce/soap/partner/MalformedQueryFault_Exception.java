/*
 * Checked exception that the JAX-WS port throws for a MalformedQueryFault. The runtime passes the
 * fault message and the unmarshalled detail bean to a constructor, and callers read the server's
 * details through getFaultInfo.
 */
package com.sforce.soap.partner;

import jakarta.xml.ws.WebFault;

/**
 * Thrown by the Soap port for a MalformedQueryFault from the server. The name and namespace
 * match the fault element of the detail, which is unmarshalled into the fault bean.
 */
@WebFault(name = "MalformedQueryFault", targetNamespace = "urn:fault.partner.soap.sforce.com")
public class MalformedQueryFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private com.sforce.soap.partner.fault.MalformedQueryFault faultInfo;

    public MalformedQueryFault_Exception(String message, com.sforce.soap.partner.fault.MalformedQueryFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * The cause is chained through Exception, so getCause returns it.
     */
    public MalformedQueryFault_Exception(String message, com.sforce.soap.partner.fault.MalformedQueryFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.sforce.soap.partner.fault.MalformedQueryFault
     */
    public com.sforce.soap.partner.fault.MalformedQueryFault getFaultInfo() {
        // Returns the stored bean unchanged, null included.
        return faultInfo;
    }

}
