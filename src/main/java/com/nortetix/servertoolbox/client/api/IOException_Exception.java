package com.nortetix.servertoolbox.client.api;

import jakarta.xml.ws.WebFault;

/**
 * Must match the IOException element in ObjectFactory for hostDatabase faults to map to this
 * checked type.
 */
@WebFault(name = "IOException", targetNamespace = "http://api.servertoolbox.nortetix.com/")
public class IOException_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private IOException faultInfo;

    /**
     * 
     * @param message
     * @param faultInfo
     */
    public IOException_Exception(String message, IOException faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @param message
     * @param faultInfo
     * @param cause
     */
    public IOException_Exception(String message, IOException faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.nortetix.servertoolbox.client.api.IOException
     */
    public IOException getFaultInfo() {
        return faultInfo;
    }

}
