package com.nortetix.infrastructure;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Servlet filter that logs each HTTP request (method, URL, headers and body) at FINE before passing it on. The body
 * is read into memory and handed on unchanged; subclasses can change what is logged of it (for example to mask
 * secrets) in {@link #processRequestContent(String, HttpServletRequest)}. When FINE is off, requests pass through
 * untouched.
 */
public class DumpFilter implements Filter {

    private static final Logger log = Logger.getLogger(DumpFilter.class.getName());

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (!(request instanceof HttpServletRequest httpRequest) || !log.isLoggable(Level.FINE)) {
            chain.doFilter(request, response);
            return;
        }
        // A form body is not read here, so the container can still parse it into parameters.
        String contentType = httpRequest.getContentType();
        boolean form = contentType != null && (contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")
                || contentType.toLowerCase().startsWith("multipart/form-data"));
        final byte[] body = form ? new byte[0] : httpRequest.getInputStream().readAllBytes();
        Charset charset = httpRequest.getCharacterEncoding() == null ? StandardCharsets.UTF_8 : Charset.forName(httpRequest.getCharacterEncoding());

        StringBuilder sb = new StringBuilder("Request: ").append(httpRequest.getMethod()).append(' ').append(httpRequest.getRequestURL());
        if (httpRequest.getQueryString() != null) {
            sb.append('?').append(httpRequest.getQueryString());
        }
        for (String name : Collections.list(httpRequest.getHeaderNames())) {
            String value = "authorization".equalsIgnoreCase(name) ? "(hidden)" : httpRequest.getHeader(name);
            sb.append('\n').append(name).append(": ").append(value);
        }
        if (body.length > 0) {
            sb.append("\n\n").append(processRequestContent(new String(body, charset), httpRequest));
        }
        log.fine(sb.toString());
        if (form) {
            chain.doFilter(request, response);
            return;
        }

        chain.doFilter(new HttpServletRequestWrapper(httpRequest) {
            @Override
            public ServletInputStream getInputStream() {
                final ByteArrayInputStream in = new ByteArrayInputStream(body);
                return new ServletInputStream() {
                    @Override
                    public int read() {
                        return in.read();
                    }

                    @Override
                    public int read(byte[] b, int off, int len) {
                        return in.read(b, off, len);
                    }

                    @Override
                    public boolean isFinished() {
                        return in.available() == 0;
                    }

                    @Override
                    public boolean isReady() {
                        return true;
                    }

                    @Override
                    public void setReadListener(ReadListener readListener) {
                        throw new IllegalStateException("Asynchronous reading is not supported");
                    }
                };
            }

            @Override
            public BufferedReader getReader() {
                return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(body), charset));
            }
        }, response);
    }

    /**
     * The text of the request body as it is to be logged. Returns it unchanged by default.
     */
    protected String processRequestContent(String content, HttpServletRequest request) {
        return content;
    }
}
