/*
 * A ServletException subtype, so servlet methods that already declare ServletException can throw
 * it. It carries only a message.
 */
package com.nortetix.servlet;

import jakarta.servlet.ServletException;

/**
 * A request used an authentication scheme other than the supported one (Basic).
 */
public class UnsupportedAuthenticationException extends ServletException {

    public UnsupportedAuthenticationException(String message) {
        super(message);
    }
}
