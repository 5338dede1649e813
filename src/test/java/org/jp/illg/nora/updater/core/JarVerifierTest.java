/*
 * Tests JarVerifier.verify on small jars built in a temp folder and signed with the JDK tools
 * jarsigner and keytool. A jar signed with stubs/release-signer.p12 must pass. An unsigned jar, a
 * signed jar holding only its manifest, a jar signed by a freshly made key, a signed jar whose
 * class was changed, a null certificate, and a jar given as the certificate must all fail. The
 * certificate is the same classpath resource that NoraUpdater passes on.
 */
package org.jp.illg.nora.updater.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarVerifierTest {

    private static final URL certificate = JarVerifier.class.getResource("/nora-release-cert.pem");

    @TempDir
    Path temp;

    /** A jar holding org/App.class with the content, or only its manifest for a null content. */
    private File jar(final String name, final String content) throws IOException {
        final File file = temp.resolve(name).toFile();
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        // JarOutputStream writes the manifest first. With no content the jar holds only
        // META-INF/MANIFEST.MF, which verify skips.
        try(JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
            if(content != null) {
                // putNextEntry closes the previous entry. verify skips the directory entry, so
                // only org/App.class is checked.
                out.putNextEntry(new JarEntry("org/"));
                out.putNextEntry(new JarEntry("org/App.class"));
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static void exec(final String... command) throws Exception {
        // Any nonzero exit of the tool fails the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    private static void sign(final File jar, final String keystore, final String alias) throws Exception {
        // jarsigner adds per-entry digests to the manifest and the signature files under META-INF,
        // which the verifier reads.
        exec("jarsigner", "-keystore", keystore, "-storepass", "changeit", jar.getPath(), alias);
    }

    @Test
    void acceptsOnlyJarsSignedByTheShippedCertificate() throws Exception {
        final File signed = jar("signed.jar", "app");
        sign(signed, "stubs/release-signer.p12", "nora-release");
        assertTrue(JarVerifier.verify(certificate, signed));

        assertFalse(JarVerifier.verify(certificate, jar("unsigned.jar", "app")));
        final File empty = jar("empty.jar", null);
        sign(empty, "stubs/release-signer.p12", "nora-release");
        // Signing an empty jar adds only signature files, so verify counts no entry and refuses
        // it.
        assertFalse(JarVerifier.verify(certificate, empty));

        final String otherKeystore = temp.resolve("other.p12").toString();
        // A new RSA key pair whose certificate chain does not hold the shipped certificate.
        exec("keytool", "-genkeypair", "-keystore", otherKeystore, "-storetype", "PKCS12",
            "-storepass", "changeit", "-alias", "other", "-keyalg", "RSA", "-dname", "CN=Other");
        final File other = jar("other.jar", "app");
        sign(other, otherKeystore, "other");
        assertFalse(JarVerifier.verify(certificate, other));

        assertFalse(JarVerifier.verify(certificate, changed(signed)));

        assertFalse(JarVerifier.verify(null, signed));
        // A jar is not an X.509 certificate, so reading it fails before the jar is opened.
        assertFalse(JarVerifier.verify(signed.toURI().toURL(), signed));
    }

    /** A copy of the signed jar with the class entry changed and its signature files kept. */
    private File changed(final File signed) throws IOException {
        final File file = temp.resolve("changed.jar").toFile();
        // Opened with verification off, so the copy reads every entry without checks.
        try(JarFile in = new JarFile(signed, false);
            JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            for(final Enumeration<JarEntry> entries = in.entries(); entries.hasMoreElements();) {
                final JarEntry entry = entries.nextElement();
                // Each copied entry keeps its name, and the manifest and signature files are
                // copied byte for byte.
                out.putNextEntry(new JarEntry(entry.getName()));
                try(InputStream data = in.getInputStream(entry)) {
                    final byte[] bytes = data.readAllBytes();
                    // Only the class bytes change, so its digest in the copied manifest no longer
                    // matches and verify must refuse the jar.
                    out.write("org/App.class".equals(entry.getName()) ? "changed".getBytes(StandardCharsets.UTF_8) : bytes);
                }
            }
        }
        return file;
    }
}
