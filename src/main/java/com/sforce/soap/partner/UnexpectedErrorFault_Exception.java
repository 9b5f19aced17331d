/*
 * Checked exception that pairs a message with the UnexpectedErrorFault bean taken from a SOAP
 * fault's detail. JAX-WS builds it through one of the two constructors, and callers read the bean
 * back with getFaultInfo.
 */
package com.sforce.soap.partner;

import jakarta.xml.ws.WebFault;

/**
 * Thrown by the Soap port for an UnexpectedErrorFault from the server. The name and namespace
 * match the fault element of the detail, which is unmarshalled into the fault bean.
 */
@WebFault(name = "UnexpectedErrorFault", targetNamespace = "urn:fault.partner.soap.sforce.com")
public class UnexpectedErrorFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private com.sforce.soap.partner.fault.UnexpectedErrorFault faultInfo;

    /**
     * The message becomes getMessage; faultInfo is stored as given, which may be null.
     */
    public UnexpectedErrorFault_Exception(String message, com.sforce.soap.partner.fault.UnexpectedErrorFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Same as above, but also keeps the lower-level cause for the stack trace.
     */
    public UnexpectedErrorFault_Exception(String message, com.sforce.soap.partner.fault.UnexpectedErrorFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.sforce.soap.partner.fault.UnexpectedErrorFault
     */
    public com.sforce.soap.partner.fault.UnexpectedErrorFault getFaultInfo() {
        // Returns the same bean passed to the constructor.
        return faultInfo;
    }

}
