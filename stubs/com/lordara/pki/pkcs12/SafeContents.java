package com.lordara.pki.pkcs12;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Stand-in for the maker's PKCS#12 SafeContents (not served by any registry): the SafeBags of one
 * unencrypted SafeContents, read with Bouncy Castle.
 */
public class SafeContents {
	private final Vector bags = new Vector();

	SafeContents(ASN1Sequence seq) {
		for (int i = 0; i < seq.size(); i++) {
			bags.add(new SafeBag(org.bouncycastle.asn1.pkcs.SafeBag.getInstance(seq.getObjectAt(i))));
		}
	}

	public Enumeration elements() {
		return bags.elements();
	}
}
