package BrameLio;

import java.io.File;
import java.io.PrintStream;
import java.security.Security;
import java.util.ArrayList;

/**
 * The caller's part, as the tender portal does it: list the certificates, check the bid and sign it.
 * Arguments: MODE STORE PASSWORD FILE (MODE: PKCS12, PKCS11 or WINMY)
 */
public class Example {

	public static void main(String[] args) {
		PrintStream psOut = System.out; //getCertsList SENDS System.out TO err.log
		if (args[0].equals("WINMY") && !GettingWinMyKS.getWinMYKS()) {
			//NO WINDOWS STORE ON THIS MACHINE: THE STAND-IN SERVES THE PKCS#12 FILE AS THE IMPORTED CERTIFICATES
			System.setProperty(SunMSCAPIStub.STORE_FILE, args[1]);
			System.setProperty(SunMSCAPIStub.STORE_PASSWORD, args[2]);
			Security.addProvider(new SunMSCAPIStub());
		}
		GettingKeys obGk = new GettingKeys();
		KeyListNMessage objKeyListNMessage = obGk.getCertsList(args[0], args[1], args[2]);
		ArrayList arrLstAliases = objKeyListNMessage.getArrLstAliases();
		psOut.println(objKeyListNMessage.getStrRetMsg());
		psOut.println(arrLstAliases);
		if (arrLstAliases == null || arrLstAliases.isEmpty()) {
			return;
		}
		String sFile = new File(args[3]).getAbsolutePath();
		String sValid = obGk.validateUpdFile(sFile);
		psOut.println(sValid);
		if (sValid.equals("OK")) {
			psOut.println(obGk.getDocSigned((String) arrLstAliases.get(0), sFile));
		}
	}
}
