package com.nortetix.io;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class HttpClientUtils {

    private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) { }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) { }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    private static volatile SSLSocketFactory trustAllFactory;

    private HttpClientUtils() { }

    /**
     * For an HTTPS connection the user has chosen not to check: accepts any certificate and/or any host name.
     * Other connections are left alone.
     */
    public static void trustInvalidCertificates(URLConnection connection, boolean trustAllCertificates, boolean trustAllHostnames) {
        if (connection instanceof HttpsURLConnection https) {
            if (trustAllCertificates) {
                https.setSSLSocketFactory(trustAllSocketFactory());
            }
            if (trustAllHostnames) {
                https.setHostnameVerifier((hostname, session) -> true);
            }
        }
    }

    /**
     * The host names the server at {@code url} names in its certificate (subject alternative DNS names), comma
     * separated. The certificate is read without being checked.
     */
    public static String getCertificateHostnames(URL url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        trustInvalidCertificates(connection, true, true);
        try {
            connection.connect();
            List<String> names = new ArrayList<>();
            Certificate[] certificates = connection.getServerCertificates();
            if (certificates.length > 0 && certificates[0] instanceof X509Certificate x509) {
                Collection<List<?>> alternativeNames = x509.getSubjectAlternativeNames();
                if (alternativeNames != null) {
                    for (List<?> entry : alternativeNames) {
                        // type 2 is dNSName
                        if (Integer.valueOf(2).equals(entry.get(0))) {
                            names.add(String.valueOf(entry.get(1)));
                        }
                    }
                }
            }
            return String.join(", ", names);
        } catch (CertificateParsingException e) {
            throw new IOException("Could not read the certificate of " + url, e);
        } finally {
            connection.disconnect();
        }
    }

    private static SSLSocketFactory trustAllSocketFactory() {
        if (trustAllFactory == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{TRUST_ALL}, new SecureRandom());
                trustAllFactory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return trustAllFactory;
    }
}
