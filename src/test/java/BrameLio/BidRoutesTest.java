/*
 * Runs getDocSigned down each of its outcomes, one GettingKeys per test whose alias comes from a
 * newly generated PKCS#12 store. A bid holding a "KEY:" line comes back signed and encrypted. A
 * bid framed by <START> and <END> with two opener public keys becomes an envelope, and other bids
 * are refused or only signed. Each test builds its inputs in its own temporary directory and
 * passes them through upload. It then opens the results as the openers would and checks every
 * recovered PDF with VerifySignature.
 */
package BrameLio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The routes of getDocSigned, one GettingKeys listing a PKCS#12 store first, as the portal does
 */
class BidRoutesTest {

	/**
	 * Key text written into the own-key bid after "KEY:", and the same text the test later gives
	 * decryptSymKeyFile to open the result.
	 */
	static final String OWN_KEY = "00112233445566778899aabbccddeeff";
	/**
	 * Opener key pairs made once for all tests; the envelope names op1 then op2, and the test must
	 * strip op1's layer first and op2's second.
	 */
	static KeyPair op1;
	static KeyPair op2;

	@TempDir
	Path dir;
	GettingKeys obGk;
	String sAlias;

	@BeforeAll
	static void openers() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		// A 2048-bit modulus makes every RSA block 256 bytes, the stride rsaDecrypt walks.
		kpg.initialize(2048);
		op1 = kpg.generateKeyPair();
		op2 = kpg.generateKeyPair();
	}

	@BeforeEach
	void listStore() throws Exception {
		obGk = new GettingKeys();
		// The alias is taken from a real listing before any upload, so every getDocSigned call
		// here runs on a session that has already listed a store.
		sAlias = Fixtures.alias(obGk, "PKCS12", Fixtures.p12(dir, "bidder"), Fixtures.PWD);
	}

	String ownKeyBid(String sName) throws Exception {
		// One-line bid with no bookmark and no annotation: the key line alone.
		return Fixtures.pdf(dir, sName, null, false, "KEY:" + OWN_KEY, "Technical bid");
	}

	String envelopeBid(String sName, boolean blnAnnot) throws Exception {
		Base64.Encoder b64 = Base64.getEncoder();
		// Envelope bid with a bookmark, an optional text annotation and, between the markers, the
		// COMBI order line and each opener's X.509-encoded public key in Base64 after its label.
		return Fixtures.pdf(dir, sName, "HPCL Info", blnAnnot, "<START>", "Price Bid Envelope COMBI: op1->op2#op2",
				"KEY:op1#" + b64.encodeToString(op1.getPublic().getEncoded()),
				"KEY:op2#" + b64.encodeToString(op2.getPublic().getEncoded()), "<END>");
	}

	String upload(String sFile) {
		// Every upload must pass validateUpdFile with "OK" first; the returned text is
		// getDocSigned's message, which the tests compare exactly or by prefix.
		assertEquals("OK", obGk.validateUpdFile(sFile));
		return obGk.getDocSigned(sAlias, sFile);
	}

	@Test
	void ownKeyBidIsSignedThenEncryptedWithItsKey() throws Exception {
		String sOut = dir.resolve("own_signed_encrypted.pdf").toString();
		// Input "own" must yield own_signed_encrypted.pdf beside it, named in the message.
		assertEquals("Uploaded File is Successfully Signed and Encrypted at " + sOut, upload(ownKeyBid("own")));
		String sBack = dir.resolve("back.pdf").toString();
		// Decrypting with the same key text must give back a PDF whose signature verifies, so the
		// signature sits inside the encryption.
		assertTrue(new BidEncryption().decryptSymKeyFile(new FileInputStream(sOut), OWN_KEY, sBack));
		assertEquals("OK", obGk.VerifySignature(sBack));
	}

	@Test
	void envelopeBidOpensOnlyAsTheOpenersWould() throws Exception {
		String sEnv = dir.resolve("env_final_signed.pdf").toString();
		// Input "env" must yield env_final_signed.pdf, which carries a verifiable signature of its
		// own.
		assertEquals("Envelope is successfully generated at " + sEnv + ".", upload(envelopeBid("env", false)));
		assertEquals("OK", obGk.VerifySignature(sEnv));

		PdfReader reader = new PdfReader(sEnv);
		String sText = PdfTextExtractor.getTextFromPage(reader, 1);
		DataTransition obDt = new DataTransition();
		// The KEYop1->op2 field is hex; op1's private key removes the outer layer and op2's the
		// inner one, leaving the symmetric key as UTF-8 text.
		byte[] bKey = rsaDecrypt(op2.getPrivate(), rsaDecrypt(op1.getPrivate(), obDt.hex2Byte(hexAfter(sText, "KEYop1->op2:"))));
		String sSymKey = new String(bKey, "UTF-8");
		// KEYHSH must equal keyDigest of the recovered key, proving both layers were undone in the
		// right order.
		assertEquals(hexAfter(sText, "KEYHSH:"), obDt.keyDigest(sSymKey));

		// The encrypted bid is embedded in a file attachment annotation on page 1; its stream
		// under FS, EF, F is written out, the last such annotation winning if there are several.
		PdfArray annots = reader.getPageN(1).getAsArray(PdfName.ANNOTS);
		Path encBid = dir.resolve("attached.bin");
		for (int i = 0; i < annots.size(); i++) {
			PdfDictionary annot = annots.getAsDict(i);
			if (PdfName.FILEATTACHMENT.equals(annot.getAsName(PdfName.SUBTYPE))) {
				PRStream stream = (PRStream) annot.getAsDict(PdfName.FS).getAsDict(PdfName.EF).getAsStream(PdfName.F);
				Files.write(encBid, PdfReader.getStreamBytes(stream));
			}
		}
		String sBid = dir.resolve("opened.pdf").toString();
		// The recovered key must open the attachment into a bid whose signature verifies.
		assertTrue(new BidEncryption().decryptSymKeyFile(new FileInputStream(encBid.toFile()), sSymKey, sBid));
		assertEquals("OK", obGk.VerifySignature(sBid));
	}

	@Test
	void annotatedPriceBidIsRefusedAndPlainBidIsOnlySigned() throws Exception {
		// An added annotation makes the envelope bid fail with the "modified" message, while a bid
		// with no KEY line is signed but left unencrypted.
		assertEquals("Uploaded File has been modified.Please upload original downloaded bid", upload(envelopeBid("env", true)));
		assertEquals("Uploaded File signed succesfully.Unable to encrypt the file",
				upload(Fixtures.pdf(dir, "plain", null, false, "Bid without a key")));
	}

	@Test
	void envelopeBidAfterOwnKeyBidOnOneSession() throws Exception {
		// Both routes on one session, own-key first, so whatever the first upload leaves behind
		// must not spoil the envelope.
		assertTrue(upload(ownKeyBid("own")).startsWith("Uploaded File is Successfully Signed and Encrypted"));
		assertTrue(upload(envelopeBid("env", false)).startsWith("Envelope is successfully generated"));
	}

	//THE HEX DIGITS THAT FOLLOW A LABEL, LINE BREAKS REMOVED
	static String hexAfter(String sText, String sLabel) {
		// Keeps what follows the first occurrence of the label and drops all whitespace. The next
		// line then cuts at the first character that is not a lowercase hex digit: "KEYHSH:ab
		// 12\ncdZ" gives "ab12cd".
		String sRest = sText.substring(sText.indexOf(sLabel) + sLabel.length()).replaceAll("\\s", "");
		return sRest.replaceAll("[^0-9a-f].*", "");
	}

	//RSA/ECB/PKCS1Padding BLOCK BY BLOCK, AS encryptSymmetricKey WROTE IT
	static byte[] rsaDecrypt(PrivateKey key, byte[] in) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Decrypts in 256-byte slices, one per RSA block; the input length must be a whole number
		// of blocks or the last slice runs past the end.
		for (int i = 0; i < in.length; i += 256) {
			baos.write(cipher.doFinal(in, i, 256));
		}
		return baos.toByteArray();
	}
}
