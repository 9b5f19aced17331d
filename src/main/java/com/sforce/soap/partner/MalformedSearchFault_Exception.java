/*
 * Checked exception that the JAX-WS port throws for a MalformedSearchFault. The runtime passes the
 * fault message and the unmarshalled detail bean to a constructor, and callers read the server's
 * details through getFaultInfo.
 */
package com.sforce.soap.partner;

import jakarta.xml.ws.WebFault;

/**
 * Thrown by the Soap port for a MalformedSearchFault from the server. The name and namespace
 * match the fault element of the detail, which is unmarshalled into the fault bean.
 */
@WebFault(name = "MalformedSearchFault", targetNamespace = "urn:fault.partner.soap.sforce.com")
public class MalformedSearchFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private com.sforce.soap.partner.fault.MalformedSearchFault faultInfo;

    public MalformedSearchFault_Exception(String message, com.sforce.soap.partner.fault.MalformedSearchFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * The cause is chained through Exception, so getCause returns it.
     */
    public MalformedSearchFault_Exception(String message, com.sforce.soap.partner.fault.MalformedSearchFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.sforce.soap.partner.fault.MalformedSearchFault
     */
    public com.sforce.soap.partner.fault.MalformedSearchFault getFaultInfo() {
        // Returns the stored bean unchanged, null included.
        return faultInfo;
    }

}
