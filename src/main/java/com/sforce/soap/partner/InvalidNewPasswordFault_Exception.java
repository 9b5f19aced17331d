/*
 * Checked exception that the JAX-WS port throws when the server rejects a new password with an
 * InvalidNewPasswordFault. The runtime passes the fault message and the unmarshalled detail bean
 * to a constructor, and callers read the server's details through getFaultInfo.
 */
package com.sforce.soap.partner;

import jakarta.xml.ws.WebFault;

/**
 * Thrown by the Soap port for an InvalidNewPasswordFault from the server. The name and namespace
 * match the fault element of the detail, which is unmarshalled into the fault bean.
 */
@WebFault(name = "InvalidNewPasswordFault", targetNamespace = "urn:fault.partner.soap.sforce.com")
public class InvalidNewPasswordFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private com.sforce.soap.partner.fault.InvalidNewPasswordFault faultInfo;

    public InvalidNewPasswordFault_Exception(String message, com.sforce.soap.partner.fault.InvalidNewPasswordFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * The cause is chained through Exception, so getCause returns it.
     */
    public InvalidNewPasswordFault_Exception(String message, com.sforce.soap.partner.fault.InvalidNewPasswordFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.sforce.soap.partner.fault.InvalidNewPasswordFault
     */
    public com.sforce.soap.partner.fault.InvalidNewPasswordFault getFaultInfo() {
        // Returns the stored bean unchanged, null included.
        return faultInfo;
    }

}
