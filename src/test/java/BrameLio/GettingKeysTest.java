/*
 * Tests GettingKeys on generated PKCS#12 stores and PDFs: certificate listing, upload checks,
 * signing of non-bid documents and decryption of a reverse auction password. Expected messages are
 * compared in full or by their fixed prefix, and each test has its own temporary directory.
 */
package BrameLio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GettingKeysTest {

	@TempDir
	Path dir;

	@Test
	void pkcs12ListsOnlyValidSigningCertificates() throws Exception {
		KeyListNMessage objOk = new GettingKeys().getCertsList("PKCS12", Fixtures.p12(dir, "bidder"), Fixtures.PWD);
		assertEquals("OK", objOk.getStrRetMsg());
		// An alias is the entry name, a comma and digits.
		assertTrue(((String) objOk.getArrLstAliases().get(0)).matches("bidder,\\d+"));

		// Reuses the store just made; a wrong password gives a non-OK message and a null alias
		// list.
		KeyListNMessage objWrongPwd = new GettingKeys().getCertsList("PKCS12", dir.resolve("bidder.p12").toString(), "wrong");
		assertNotEquals("OK", objWrongPwd.getStrRetMsg());
		assertNull(objWrongPwd.getArrLstAliases());

		// Valid for 30 days from two years ago, so the certificate has expired and listing reports
		// that none is valid.
		String sExpired = Fixtures.p12(dir, "expired", "-startdate", "-2y", "-validity", "30");
		assertEquals("Unable to Find Valid Certificate", new GettingKeys().getCertsList("PKCS12", sExpired, Fixtures.PWD).getStrRetMsg());
	}

	@Test
	void uploadIsCheckedThenSignedOnceAndVerifies() throws Exception {
		GettingKeys obGk = new GettingKeys();
		String sAlias = Fixtures.alias(obGk, "PKCS12", Fixtures.p12(dir, "bidder"), Fixtures.PWD);
		String sFile = Fixtures.pdf(dir, "Letter", null, false, "Covering letter");
		String sSigned = dir.resolve("Letter_signed.pdf").toString();
		// letter.txt does not exist, yet it gets the PDF-only message, while a missing .pdf gets
		// the "Invalid PDF file: " prefix.
		assertEquals("Only PDF files are to be uploaded.", obGk.validateUpdFile(dir.resolve("letter.txt").toString()));
		assertTrue(obGk.validateUpdFile(dir.resolve("missing.pdf").toString()).startsWith("Invalid PDF file: "));
		assertEquals("OK", obGk.validateUpdFile(sFile));
		// Signing into a directory that does not exist returns a message starting "Signing
		// Document: ".
		assertTrue(obGk.SignTheDoc(sAlias, sFile, dir.resolve("none/Letter_signed.pdf").toString(), false).startsWith("Signing Document: "));
		// Input "Letter" must yield Letter_signed.pdf beside it.
		assertEquals("Signed Document is successfully generated at " + sSigned + ".", obGk.getOtherThanBidSigned(sAlias, sFile));
		assertEquals("OK", obGk.VerifySignature(sSigned));
		// A second request for the same input reports the signed file already there rather than
		// signing again.
		assertTrue(obGk.getOtherThanBidSigned(sAlias, sFile).startsWith("Already signed file is available"));
		// The signed output itself is refused as an upload.
		assertEquals("Invalid PDF file: Signed files are not alowed", obGk.validateUpdFile(sSigned));
	}

	@Test
	void reverseAuctionPasswordIsDecryptedWithTheSelectedCertificate() throws Exception {
		GettingKeys obGk = new GettingKeys();
		String sStore = Fixtures.p12(dir, "bidder");
		String sAlias = Fixtures.alias(obGk, "PKCS12", sStore, Fixtures.PWD);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(sStore), Fixtures.PWD.toCharArray());
		// Encrypts with the bidder certificate's public key under PKCS#1 v1.5 padding and writes
		// it in MIME Base64, with its line breaks, for decryptPassword to read.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, ks.getCertificate("bidder").getPublicKey());
		Path pwdFile = dir.resolve("auction.txt");
		Files.writeString(pwdFile, Base64.getMimeEncoder().encodeToString(cipher.doFinal("Auction#42".getBytes())));

		assertEquals("Decrypted Reverse Auction Password: Auction#42", obGk.decryptPassword(sAlias, pwdFile.toString()));
		// A password file that does not exist gives a message starting "ERROR:".
		assertTrue(obGk.decryptPassword(sAlias, dir.resolve("none.txt").toString()).startsWith("ERROR:"));
	}
}
