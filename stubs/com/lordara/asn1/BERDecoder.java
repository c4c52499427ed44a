package com.lordara.asn1;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Stand-in for the maker's BER decoder (not served by any registry): reads one ASN.1 object from
 * the stream with Bouncy Castle.
 */
public class BERDecoder {
	private final InputStream in;

	public BERDecoder(InputStream in) {
		this.in = in;
	}

	public ASN1Primitive readObject() throws IOException {
		ASN1Primitive obj = new ASN1InputStream(in).readObject();
		if (obj == null) throw new IOException("no ASN.1 object");
		return obj;
	}
}
