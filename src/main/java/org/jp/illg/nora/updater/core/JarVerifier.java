/*
 * Checks that a jar is signed with a given X.509 certificate. verify loads the certificate and
 * opens the jar with JarFile verification turned on. It reads each entry that is neither a
 * directory nor a signature file to the end, so that the JDK checks the entry's digest and fills
 * in its code signers. It then requires a signer whose certificate path holds that certificate. An
 * unreadable certificate or jar, a digest mismatch, an entry with no matching signer, or a jar
 * with no checked entry gives false and logs an error.
 */
package org.jp.illg.nora.updater.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarVerifier {

	private static final Logger log = LoggerFactory.getLogger(JarVerifier.class);

	private JarVerifier() {
		/*NOP*/
	}

	/**
	 * True only when every entry of the jar, but the signature files under META-INF, matches its
	 * digest and is signed by a signer whose certificate chain holds the certificate at
	 * certificateUrl.
	 */
	public static final boolean verify(final URL certificateUrl, final File jarFile) {
		if(certificateUrl == null || jarFile == null) {
			if(log.isErrorEnabled()) {log.error("No certificate or jar file to verify");}
			return false;
		}

		final Certificate trustedCertificate;
		// A source that is not an X.509 certificate, a jar for example, fails here with a
		// CertificateException.
		try(final InputStream in = certificateUrl.openStream()) {
			trustedCertificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
		}catch(IOException | GeneralSecurityException ex) {
			if(log.isErrorEnabled()) {log.error("Could not read certificate " + certificateUrl, ex);}
			return false;
		}

		int signedEntries = 0;
		// The true argument turns on signature verification, so an entry whose data no longer
		// matches its digest throws a SecurityException while it is read, and the catch below
		// handles it.
		try(final JarFile jar = new JarFile(jarFile, true)) {
			final byte[] buffer = new byte[8192];

			for(final Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
				final JarEntry entry = entries.nextElement();
				// Directories carry no data. Signature files and MANIFEST.MF have no code signers
				// of their own, so checking them would refuse every signed jar.
				if(entry.isDirectory() || isSignatureFile(entry.getName())) {continue;}

				// The digest is checked while the entry is read, and the signers are known after.
				try(final InputStream in = jar.getInputStream(entry)) {
					// The bytes are discarded; reading to the end is what lets the digest be
					// checked and the signers be set.
					while(in.read(buffer) >= 0) {}
				}

				// getCodeSigners is null for an unsigned entry, and isSignedBy turns that into
				// false.
				if(!isSignedBy(entry.getCodeSigners(), trustedCertificate)) {
					if(log.isErrorEnabled()) {
						log.error(jarFile.getName() + " entry " + entry.getName() + " is not signed by the certificate");
					}
					return false;
				}
				signedEntries++;
			}
		}catch(IOException | SecurityException ex) {
			if(log.isErrorEnabled()) {log.error("Could not verify " + jarFile.getAbsolutePath(), ex);}
			return false;
		}

		// A jar holding only a manifest and signature files leaves the loop with a count of zero
		// and is refused here.
		if(signedEntries <= 0 && log.isErrorEnabled()) {log.error(jarFile.getName() + " has no signed entry");}

		return signedEntries > 0;
	}

	/**
	 * The name is upper-cased so that "meta-inf/x.sf" also matches. Only names under META-INF
	 * count, so "org/A.RSA" is checked as an ordinary entry.
	 */
	private static final boolean isSignatureFile(final String name) {
		final String upperName = name.toUpperCase();

		return upperName.startsWith("META-INF/") && (
			"META-INF/MANIFEST.MF".equals(upperName) ||
			upperName.endsWith(".SF") || upperName.endsWith(".DSA") ||
			upperName.endsWith(".RSA") || upperName.endsWith(".EC") ||
			upperName.startsWith("META-INF/SIG-")
		);
	}

	/**
	 * contains relies on Certificate.equals, which compares encoded forms, so the certificate may
	 * sit anywhere in the signer's chain.
	 */
	private static final boolean isSignedBy(final CodeSigner[] signers, final Certificate certificate) {
		if(signers == null) {return false;}

		for(final CodeSigner signer : signers) {
			if(signer.getSignerCertPath().getCertificates().contains(certificate)) {return true;}
		}

		return false;
	}

}
