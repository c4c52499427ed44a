package com.lordara.pki.pkcs12;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Stand-in for the maker's PKCS#12 SafeBag (not served by any registry), on Bouncy Castle.
 */
public class SafeBag {
	private final org.bouncycastle.asn1.pkcs.SafeBag bag;

	SafeBag(org.bouncycastle.asn1.pkcs.SafeBag bag) {
		this.bag = bag;
	}

	/**
	 * An X.509 certificate bag gives a java.security.cert.X509Certificate; any other bag its ASN.1
	 * value.
	 */
	public Object getBagValue() throws Exception {
		if (PKCSObjectIdentifiers.certBag.equals(bag.getBagId())) {
			CertBag certBag = CertBag.getInstance(bag.getBagValue());
			if (PKCSObjectIdentifiers.x509Certificate.equals(certBag.getCertId())) {
				byte[] der = ASN1OctetString.getInstance(certBag.getCertValue()).getOctets();
				return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
			}
		}
		return bag.getBagValue();
	}
}
