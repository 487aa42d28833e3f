/*
 * Makes test inputs at run time: PKCS#12 stores through the running JDK's keytool, run as a child
 * process, and PDFs through iText. alias lists a store through GettingKeys and returns its first
 * alias, failing the test unless the message is "OK". Any external command that exits non-zero
 * fails the test, showing its combined output.
 */
package BrameLio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAction;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfOutline;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Inputs made at run time: key stores from keytool, PDFs from iText
 */
class Fixtures {

	static final String PWD = "secret";

	static void run(List<String> lstCmd) throws Exception {
		// Errors are merged into the output and all of it is read before waitFor, so a chatty
		// command cannot stall on a full pipe, and the text becomes the failure message.
		Process p = new ProcessBuilder(lstCmd).redirectErrorStream(true).start();
		String sOut = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), sOut);
	}

	static void keytool(String... args) throws Exception {
		List<String> lstCmd = new ArrayList<String>();
		// Uses the keytool of the JDK running the tests, found under java.home.
		lstCmd.add(System.getProperty("java.home") + "/bin/keytool");
		Collections.addAll(lstCmd, args);
		run(lstCmd);
	}

	//A PKCS#12 STORE HOLDING ONE SIGNING CERTIFICATE
	static String p12(Path dir, String sAlias, String... extra) throws Exception {
		// The store is named after the alias, and the certificate's key usage allows signing and
		// non-repudiation.
		String sStore = dir.resolve(sAlias + ".p12").toString();
		List<String> lstArgs = new ArrayList<String>(List.of("-genkeypair", "-alias", sAlias, "-keyalg", "RSA",
				"-keysize", "2048", "-dname", "CN=" + sAlias, "-storetype", "PKCS12", "-keystore", sStore,
				"-storepass", PWD, "-ext", "KeyUsage=digitalSignature,nonRepudiation"));
		// Extra options follow the defaults; "-startdate -2y -validity 30", for example, gives a
		// certificate that expired long ago.
		Collections.addAll(lstArgs, extra);
		keytool(lstArgs.toArray(new String[0]));
		return sStore;
	}

	//LISTS THE STORE AS THE PORTAL DOES AND GIVES THE FIRST ALIAS
	static String alias(GettingKeys obGk, String sMode, String sStore, String sPwd) {
		KeyListNMessage objKeyListNMessage = obGk.getCertsList(sMode, sStore, sPwd);
		assertEquals("OK", objKeyListNMessage.getStrRetMsg());
		// Only the first alias is returned, cast from the raw list.
		return (String) objKeyListNMessage.getArrLstAliases().get(0);
	}

	//A PDF WITH ONE PARAGRAPH A LINE, AN OPTIONAL BOOKMARK AND AN OPTIONAL ANNOTATION
	static String pdf(Path dir, String sName, String sBookmark, boolean blnAnnot, String... lines) throws Exception {
		// The file takes the given name plus ".pdf" in dir.
		String sFile = dir.resolve(sName + ".pdf").toString();
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(sFile));
		document.open();
		for (String sLine : lines) {
			document.add(new Paragraph(sLine));
		}
		if (sBookmark != null) {
			// The bookmark opens the first page.
			new PdfOutline(writer.getRootOutline(), new PdfAction(PdfAction.FIRSTPAGE), sBookmark);
		}
		if (blnAnnot) {
			// A text annotation in the 50 to 80 square, present only when asked for.
			writer.addAnnotation(PdfAnnotation.createText(writer, new Rectangle(50, 50, 80, 80), "Note", "changed", false, "Comment"));
		}
		document.close();
		return sFile;
	}
}
