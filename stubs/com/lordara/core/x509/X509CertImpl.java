package com.lordara.core.x509;

import java.security.cert.X509Certificate;

/**
 * Stand-in for the maker's certificate class (not served by any registry). The relay only tests
 * for it with instanceof; PKCS#12 bags give java.security.cert.X509Certificate here.
 */
public abstract class X509CertImpl extends X509Certificate {
}
