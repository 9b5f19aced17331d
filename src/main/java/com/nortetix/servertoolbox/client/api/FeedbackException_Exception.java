package com.nortetix.servertoolbox.client.api;

import jakarta.xml.ws.WebFault;

/**
 * The name and namespace must match the FeedbackException element declared in ObjectFactory, or
 * the fault is not mapped to this checked type.
 */
@WebFault(name = "FeedbackException", targetNamespace = "http://api.servertoolbox.nortetix.com/")
public class FeedbackException_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private FeedbackException faultInfo;

    /**
     * 
     * @param message
     * @param faultInfo
     */
    public FeedbackException_Exception(String message, FeedbackException faultInfo) {
        super(message);
        // Stored as given; the Throwable message and the detail's message are separate values.
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @param message
     * @param faultInfo
     * @param cause
     */
    public FeedbackException_Exception(String message, FeedbackException faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.nortetix.servertoolbox.client.api.FeedbackException
     */
    public FeedbackException getFaultInfo() {
        return faultInfo;
    }

}
