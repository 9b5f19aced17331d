/*
 * Checked exception that the JAX-WS port throws for an InvalidIdFault. The runtime passes the
 * fault message and the unmarshalled detail bean to a constructor, and callers read the server's
 * details through getFaultInfo.
 */
package com.sforce.soap.partner;

import jakarta.xml.ws.WebFault;

/**
 * Thrown by the Soap port for an InvalidIdFault from the server. The name and namespace
 * match the fault element of the detail, which is unmarshalled into the fault bean.
 */
@WebFault(name = "InvalidIdFault", targetNamespace = "urn:fault.partner.soap.sforce.com")
public class InvalidIdFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private com.sforce.soap.partner.fault.InvalidIdFault faultInfo;

    public InvalidIdFault_Exception(String message, com.sforce.soap.partner.fault.InvalidIdFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * The cause is chained through Exception, so getCause returns it.
     */
    public InvalidIdFault_Exception(String message, com.sforce.soap.partner.fault.InvalidIdFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.sforce.soap.partner.fault.InvalidIdFault
     */
    public com.sforce.soap.partner.fault.InvalidIdFault getFaultInfo() {
        // Returns the stored bean unchanged, null included.
        return faultInfo;
    }

}
