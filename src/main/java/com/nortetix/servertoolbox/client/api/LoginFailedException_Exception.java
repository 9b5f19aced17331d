package com.nortetix.servertoolbox.client.api;

import jakarta.xml.ws.WebFault;

/**
 * The name and namespace must match the LoginFailedException element declared in ObjectFactory, or
 * the fault is not mapped here.
 */
@WebFault(name = "LoginFailedException", targetNamespace = "http://api.servertoolbox.nortetix.com/")
public class LoginFailedException_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private LoginFailedException faultInfo;

    /**
     * 
     * @param message
     * @param faultInfo
     */
    public LoginFailedException_Exception(String message, LoginFailedException faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @param message
     * @param faultInfo
     * @param cause
     */
    public LoginFailedException_Exception(String message, LoginFailedException faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.nortetix.servertoolbox.client.api.LoginFailedException
     */
    public LoginFailedException getFaultInfo() {
        return faultInfo;
    }

}
