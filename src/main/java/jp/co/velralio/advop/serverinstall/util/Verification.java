/*
 * Checks that a jar file is signed with certificates that verify against a public key. That key is
 * read from a certificate resource on the classpath. The whole check sits in one method: it parses
 * the bundled certificate, opens the jar with signature checking, reads every entry in full, then
 * inspects each entry's certificates. Every failure is logged and reported as false rather than
 * thrown to the caller.
 */
package jp.co.velralio.advop.serverinstall.util;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.security.cert.X509Certificate;

/**
 * license verification
 */
public class Verification {

    /**
     * Classpath resource holding the X.509 certificate whose public key must verify each signer
     * certificate.
     */
    static final String publicKeyFileName = "gp21.crt";
    private final ISdkActivationLogger logger;

    /**
     * Constructor for Verification.java
     */
    public Verification(ISdkActivationLogger logger) {
        this.logger = logger;
    }

    /**
     * Verifies the signatures of the jar file against the bundled public key.
     * @param fileName
     * @return boolean
     */
    public boolean dsaVerifyFrom(String fileName){
        logger.info("start dsaVerifyFrom fileName = " + fileName);

        InputStream publicKeyStream = null;

        try {
            //公開鍵
            publicKeyStream = Verification.class.getClassLoader().getResourceAsStream(publicKeyFileName);
            // The certificate bytes are parsed with the javax.security.cert X509Certificate API.
            // If the resource is absent, the null stream makes this line throw, which the catch
            // turns into false.
            byte[] buffer = new byte[publicKeyStream.available()];
            publicKeyStream.read(buffer);
            publicKeyStream.close();
            X509Certificate certificate = X509Certificate.getInstance(buffer);
            PublicKey publicKey = certificate.getPublicKey();

            Vector<JarEntry> entriesVec = new Vector<JarEntry>();

            // openJarFile.  This will also verify the signatures.
            JarFile j = new JarFile(fileName);

            // A jar without a manifest carries no signature data and is rejected at once.
            if(j.getManifest() == null) {
                logger.info("The provider is not signed");
                j.close();
                return false;
            }

            byte[] buf = new byte[8192];
            Enumeration<JarEntry> entries = j.entries();
            while (entries.hasMoreElements()) {
                JarEntry e = entries.nextElement();
                if (!e.isDirectory()) {
                    entriesVec.addElement(e);
                    InputStream is = j.getInputStream(e);
                    // Each entry must be read to the end before JarEntry.getCertificates returns
                    // its signers. The loop body is empty because it only drains the stream.
                    while (is.read(buf, 0, buf.length) != -1) {
                    }
                    is.close();
                }
            }
            // Now enumerate and do the verifications.
            Enumeration clientCertificatesEnum = entriesVec.elements();
            while (clientCertificatesEnum.hasMoreElements()) {
                JarEntry e = (JarEntry)clientCertificatesEnum.nextElement();
                Certificate[] certs = e.getCertificates();

                if ((certs == null) || (certs.length == 0)) {
                    // Unsigned entries under META-INF are tolerated, since the signature files
                    // themselves live there. Any other unsigned entry raises a SecurityException,
                    // which the generic catch turns into false.
                    if (!e.getName().startsWith("META-INF")) {
                        throw new SecurityException ("The provider has unsigned class files.");
                    }
                } else {
                    for(int i = 0; i < certs.length; i++) {
                        // verify throws unless this signer certificate was signed by the bundled
                        // key. For example, a jar signed with some other certificate fails here
                        // and the method returns false.
                        certs[i].verify(publicKey);
                    }
                }
            }
            if (j != null) {
                j.close();
            }
        }
        catch (FileNotFoundException fe) {
            logger.error("<<FileNotFoundException dsaVerifyFrom>>", fe);
            return false;
        }
        catch (Exception e) {
            logger.error("<<Exception dsaVerifyFrom>>", e);
            return false;
        }
        finally {
            try {
                // publicKeyStream was normally already closed above. Any exception from this
                // second close, including a null stream when the resource is missing, is only
                // logged.
                publicKeyStream.close();
            }
            catch (Exception e) {
                logger.error("<<Exception dsaVerifyFrom>>", e);
            }
        }

        // true is reached only when every non-META-INF entry has certificates and all of those
        // certificates verify against the bundled key.
        return true;
    }
}
