/*
 * Lists, signs and verifies through the PKCS11 and WINMY modes of GettingKeys, both ending in
 * signsAndVerifies on the first listed alias. The PKCS11 test initialises a fresh token, copies a
 * generated PKCS#12 key into it with keytool and tries a bad module and a bad PIN before the right
 * one. The WINMY test registers SunMSCAPIStub, which loads a PKCS#12 file named by system
 * properties as the Windows-MY store.
 */
package BrameLio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The PKCS11 mode on a SoftHSM2 token, and the WINMY mode through the stand-in of stubs/
 */
class CardAndWindowsStoreTest {

	/**
	 * The same module path goes into the SunPKCS11 config and, as the store argument, into
	 * getCertsList.
	 */
	static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
	static final String PIN = "1234";

	@TempDir
	Path dir;

	void signsAndVerifies(GettingKeys obGk, String sAlias) throws Exception {
		// Input "letter" must yield letter_signed.pdf, whose signature must verify.
		String sFile = Fixtures.pdf(dir, "letter", null, false, "Covering letter");
		assertEquals("OK", obGk.validateUpdFile(sFile));
		assertTrue(obGk.getOtherThanBidSigned(sAlias, sFile).startsWith("Signed Document is successfully generated"));
		assertEquals("OK", obGk.VerifySignature(dir.resolve("letter_signed.pdf").toString()));
	}

	@Test
	void smartCardListsWithItsPinAndSigns() throws Exception {
		//THE TEST'S OWN TOKEN, IN THE softhsm2.conf THAT SOFTHSM2_CONF NAMES, THE BIDDER'S KEY PUT ON IT
		Files.createDirectories(dir.resolve("tokens"));
		// SOFTHSM2_CONF must be set; its config is rewritten to keep tokens under the temp
		// directory, so each run starts with none.
		Files.writeString(Path.of(System.getenv("SOFTHSM2_CONF")), "directories.tokendir = " + dir.resolve("tokens") + "\n");
		Fixtures.run(List.of("softhsm2-util", "--init-token", "--free", "--label", "bidder", "--pin", PIN, "--so-pin", "5678"));
		Path cfg = Files.writeString(dir.resolve("card.cfg"), "name = SmartCard\nlibrary = " + MODULE + "\n");
		// The PIN doubles as the destination store password when keytool copies the bidder key
		// onto the token through SunPKCS11.
		Fixtures.keytool("-importkeystore", "-srckeystore", Fixtures.p12(dir, "bidder"), "-srcstoretype", "PKCS12",
				"-srcstorepass", Fixtures.PWD, "-destkeystore", "NONE", "-deststoretype", "PKCS11", "-deststorepass", PIN,
				"-addprovider", "SunPKCS11", "-providerArg", cfg.toString());

		//ONE SESSION TRYING AGAIN, AS THE PORTAL DOES; THE WRONG PIN FIRST: ONCE A PIN IS RIGHT THE TOKEN STAYS LOGGED IN
		GettingKeys obGk = new GettingKeys();
		// A module path that does not exist gives a non-OK message and a null alias list.
		KeyListNMessage objNoModule = obGk.getCertsList("PKCS11", dir.resolve("none.so").toString(), PIN);
		assertNotEquals("OK", objNoModule.getStrRetMsg());
		assertNull(objNoModule.getArrLstAliases());
		assertEquals("Enter correct PIN.", obGk.getCertsList("PKCS11", MODULE, "0000").getStrRetMsg());
		String sAlias = Fixtures.alias(obGk, "PKCS11", MODULE, PIN);
		// Listed aliases take the form name, comma, then digits.
		assertTrue(sAlias.startsWith("bidder,"));
		signsAndVerifies(obGk, sAlias);
	}

	@Test
	void windowsStoreListsAndSigns() throws Exception {
		// Both properties must be set before the store loads, because WindowsMY.engineLoad reads
		// them and ignores the null store and password passed at listing.
		System.setProperty(SunMSCAPIStub.STORE_FILE, Fixtures.p12(dir, "bidder"));
		System.setProperty(SunMSCAPIStub.STORE_PASSWORD, Fixtures.PWD);
		Security.addProvider(new SunMSCAPIStub());
		assertTrue(GettingWinMyKS.getWinMYKS());
		GettingKeys obGk = new GettingKeys();
		String sAlias = Fixtures.alias(obGk, "WINMY", null, null);
		assertTrue(sAlias.startsWith("bidder,"));
		signsAndVerifies(obGk, sAlias);
	}
}
