/*
 * Checked exception that the JAX-WS port throws when the server answers with an InvalidFieldFault.
 * The runtime builds it with the message and the unmarshalled detail bean, and callers read the
 * server's details through getFaultInfo.
 */
package com.sforce.soap.partner;

import jakarta.xml.ws.WebFault;

/**
 * Thrown by the Soap port for an InvalidFieldFault from the server. The name and namespace
 * match the fault element of the detail, which is unmarshalled into the fault bean.
 */
@WebFault(name = "InvalidFieldFault", targetNamespace = "urn:fault.partner.soap.sforce.com")
public class InvalidFieldFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private com.sforce.soap.partner.fault.InvalidFieldFault faultInfo;

    public InvalidFieldFault_Exception(String message, com.sforce.soap.partner.fault.InvalidFieldFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * The cause is chained through Exception, so getCause returns it.
     */
    public InvalidFieldFault_Exception(String message, com.sforce.soap.partner.fault.InvalidFieldFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.sforce.soap.partner.fault.InvalidFieldFault
     */
    public com.sforce.soap.partner.fault.InvalidFieldFault getFaultInfo() {
        // Returns the bean exactly as it was passed to the constructor, null included.
        return faultInfo;
    }

}
