/*
 * STAND-IN for the Windows certificate store (the JDK's SunMSCAPI provider, Windows only).
 * Not part of the library: compiled for the tests and the example alone.
 * It serves KeyStore "Windows-MY" from a PKCS#12 file named by the system property
 * SunMSCAPIStub.STORE_FILE (its password in STORE_PASSWORD): the certificates a user imported
 * into the store. Signature "SHA256withRSA" is BouncyCastle's. Both do the work through BouncyCastle.
 */
package BrameLio;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateException;

import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;

public class SunMSCAPIStub extends Provider {

	public static final String STORE_FILE = "winmy.store";
	public static final String STORE_PASSWORD = "winmy.password";

	public SunMSCAPIStub() {
		super("SunMSCAPI", "1.0", "Stand-in for the Windows certificate store");
		put("KeyStore.Windows-MY", WindowsMY.class.getName());
		put("Signature.SHA256withRSA", "org.bouncycastle.jcajce.provider.asymmetric.rsa.DigestSignatureSpi$SHA256");
	}

	public static class WindowsMY extends PKCS12KeyStoreSpi.BCPKCS12KeyStore {

		//THE WINDOWS STORE IS LOADED WITH NO STREAM AND NO PASSWORD
		public void engineLoad(InputStream is, char[] chArrPwd) throws IOException, NoSuchAlgorithmException, CertificateException {
			try (InputStream fis = new FileInputStream(System.getProperty(STORE_FILE))) {
				super.engineLoad(fis, System.getProperty(STORE_PASSWORD, "").toCharArray());
			}
		}
	}
}
