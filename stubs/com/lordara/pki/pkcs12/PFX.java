package com.lordara.pki.pkcs12;

import com.lordara.asn1.BERDecoder;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;

/**
 * Stand-in for the maker's PKCS#12 PFX (not served by any registry), on Bouncy Castle. decode
 * keeps the SafeContents that are not encrypted: no password is given, so the others are skipped.
 */
public class PFX {
	private final Vector contents = new Vector();

	public void decode(BERDecoder dec) throws Exception {
		ContentInfo authSafe = Pfx.getInstance(dec.readObject()).getAuthSafe();
		AuthenticatedSafe safes = AuthenticatedSafe.getInstance(
				ASN1OctetString.getInstance(authSafe.getContent()).getOctets());
		ContentInfo[] infos = safes.getContentInfo();
		for (int i = 0; i < infos.length; i++) {
			if (PKCSObjectIdentifiers.data.equals(infos[i].getContentType())) {
				contents.add(new SafeContents(ASN1Sequence.getInstance(
						ASN1OctetString.getInstance(infos[i].getContent()).getOctets())));
			}
		}
	}

	public Enumeration elements() {
		return Collections.enumeration(contents);
	}
}
