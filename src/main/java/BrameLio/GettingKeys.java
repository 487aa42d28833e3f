/*
 * Lists signing certificates from a PKCS#11 token, a PKCS#12 file or the Windows personal store,
 * then uses a chosen certificate to sign PDFs with iText and, for bid files, to encrypt the signed
 * copy and wrap it in a signed envelope. getCertsList must run first, because it loads the shared
 * aKeyStore, chArrPwd and sMyProvider that later key lookups and signing read. validateUpdFile
 * opens the upload into rdr, which the first SignTheDoc call stamps, so it must run before
 * getDocSigned or getOtherThanBidSigned. Fields such as sSignedEnv, sCertDet and blnKeyHit carry
 * results from one step to the next, so calls on one instance depend on each other's order.
 */
package BrameLio;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PRTokeniser;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.CertificateInfo;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class GettingKeys {

    /**
     * Name of the PKCS#11 provider currently registered with Security. An empty string means none
     * is registered. getCertsList removes the old provider by this name before configuring a new
     * one, and SignTheDoc clears it after a failed signing.
     */
    private String pkcs11ProviderName = "";
    private Provider pkcs11Provider = null;

    /**
     * Set by getCertsList and read by getCertChainNPrvKey. It stays null until a supported mode
     * has loaded.
     */
    private KeyStore aKeyStore = null;
    /**
     * Password or PIN kept from getCertsList and later passed to KeyStore.getKey. WINMY mode does
     * not assign it, so it keeps any earlier value.
     */
    char[] chArrPwd = null;
    /**
     * Reader that SignTheDoc stamps. validateUpdFile sets it, and so does SignTheDoc itself when
     * it is called for a document that is signed a second time.
     */
    PdfReader rdr = null;
    String sLogfile = "err.log";
    X509Certificate tmpX509 = null;
    Certificate tmpCert = null;
    Enumeration aliasesEnum = null;
    String sCertAlias = "";
    boolean[] blnKeyUsage;
    /**
     * Separates the alias from the decimal serial number in every entry that getCertsList returns.
     * getCertChainNPrvKey splits at the last occurrence, so "My Key,4660" gives the alias "My Key"
     * and the serial "4660".
     */
    String sAliasSep = ",";
    /**
     * Makes sure output is redirected to the log file only once for each instance.
     */
    boolean blnLog = false;
    File file = null;
    PrintStream ps = null;
    /**
     * Set by getSymmetricKey when the first page carries a key. getDocSigned uses it to choose
     * between direct encryption and the envelope path, and to decide what to delete afterwards.
     */
    Boolean blnKeyHit = false;
    /**
     * Holds "serial#ddMMyyyy" for the signer certificate. getCertChainNPrvKey fills it in, and the
     * envelope receives it.
     */
    String sCertDet = "";
    /**
     * Path of the signed output currently being produced. FileHashCheck hashes this file as well
     * as the upload.
     */
    String sSignedEnv = "";
    /**
     * Name of the key store's provider. It is passed to PrivateKeySignature so the signing runs in
     * the provider that holds the key.
     */
    String sMyProvider = "";

    /**
     * This function is to trap the certificates details from PCKS#12, PKCS#11 and Windows-MY stores
     *
     * @param sMode   Either PKCS11, PKCS12 or WINMY
     * @param sPKCSFileName source of the certificate store ie PKCS#11 - Driver Path PKCS#12 Uploded file in some location
     * @param sPWD        Password
     * @return Key List Object
     */
    public KeyListNMessage getCertsList(String sMode, String sPKCSFileName, String sPWD) {
        ArrayList arrLstKeys = null;
        KeyListNMessage objKeyListNMessage = new KeyListNMessage();
        String strRet = "";
        Properties props = null;
        boolean blnCertAdd = false;
        try {
            // Only the first call on an instance does this. It sends standard output and error to
            // err.log, overwriting any earlier log, and dumps the system properties there. Later
            // calls keep writing to the same stream.
            if (!blnLog) {
                file = new File(sLogfile);
                FileOutputStream fos = new FileOutputStream(file);
                ps = new PrintStream(fos);
                System.setErr(ps);
                System.setOut(ps);
                props = System.getProperties();
                props.list(System.out);
                System.out.println("=========================================");
                blnLog = true;
            }
            // Bouncy Castle is registered so that PKCS12 loading can name it. Security.addProvider
            // makes no change if a provider with that name is already installed.
            BouncyCastleProvider provider = new BouncyCastleProvider();
            Security.addProvider(provider);
            // Serves as the prefix for errors handled in the generic branch, for example "Loading
            // KeyStore... - Message::...".
            strRet = "Loading KeyStore...";
            if (sMode.equals("PKCS11")) {
                // The previous token provider is removed before a new one is configured, so that a
                // new library path gets a fresh provider.
                if (!pkcs11ProviderName.isEmpty()) {
                    Security.removeProvider(pkcs11ProviderName);
                }
                final String PKCS11_KEYSTORE_TYPE = "PKCS11";
                String pkcs11ConfigSettings = "name = SmartCard" + "\n" + "library = " + sPKCSFileName;
                // The "--" prefix tells SunPKCS11 that the argument is inline configuration, not a
                // file path. With name SmartCard the provider is called "SunPKCS11-SmartCard".
                pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

                pkcs11ProviderName = pkcs11Provider.getName();
                Security.addProvider(pkcs11Provider);
                chArrPwd = sPWD.toCharArray();
                aKeyStore = KeyStore.getInstance(PKCS11_KEYSTORE_TYPE, pkcs11Provider);
                sMyProvider = aKeyStore.getProvider().getName();
                // A PKCS#11 store takes no stream. The PIN is passed as the load password to log
                // in to the token.
                aKeyStore.load(null, chArrPwd);
                // fixAliases changes aliases only when the store is backed by the Windows MY
                // implementation. For this store its class-name check finds no match.
                fixAliases(aKeyStore);
            } else if (sMode.equals("PKCS12")) {
                aKeyStore = KeyStore.getInstance("pkcs12", provider.getName());
                chArrPwd = sPWD.toCharArray();
                sMyProvider = aKeyStore.getProvider().getName();
                aKeyStore.load(new FileInputStream(sPKCSFileName), chArrPwd);
            } else if (sMode.equals("WINMY")) {
                aKeyStore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
                sMyProvider = aKeyStore.getProvider().getName();
                // The Windows personal store needs neither a stream nor a password.
                aKeyStore.load(null, null);
                fixAliases(aKeyStore);
            }
            arrLstKeys = new ArrayList();
            aliasesEnum = aKeyStore.aliases();
            while (aliasesEnum.hasMoreElements()) {
                sCertAlias = (String) aliasesEnum.nextElement();
                // Entries that hold only a trusted certificate have no private key, so they are
                // never offered for signing.
                if (aKeyStore.isCertificateEntry(sCertAlias)) {
                    continue;
                }
                blnCertAdd = true;
                tmpCert = aKeyStore.getCertificate(sCertAlias);
                tmpX509 = (X509Certificate) tmpCert;
                try {
                    // Expired or not-yet-valid certificates are logged and left out of the list.
                    tmpX509.checkValidity();
                } catch (Exception e) {
                    System.out.println("DETAILS: " + tmpX509.getNotAfter() + "---" + tmpX509.getNotBefore() + "--" + tmpX509.getSubjectDN());
                    System.out.println("Invalid Certificate:: Serial No.: " + tmpX509.getSerialNumber().toString() + "MESSAGE: " + e.getMessage());
                    blnCertAdd = false;
                }
                if (blnCertAdd) {
                    // A certificate is listed only if it has a key-usage extension with both
                    // digitalSignature (index 0) and nonRepudiation (index 1) set. The entry is
                    // alias + "," + decimal serial, for example "Signer,4660".
                    if (tmpX509.getKeyUsage() != null && tmpX509.getKeyUsage()[0] && tmpX509.getKeyUsage()[1]) {
                        arrLstKeys.add(sCertAlias + sAliasSep + tmpX509.getSerialNumber().toString());
                    }
                }


            }

            // An empty list is still returned, not null, together with the not-found message.
            if (arrLstKeys.size() > 0) {
                strRet = "OK";
            } else {
                strRet = "Unable to Find Valid Certificate";
            }
        } catch (Exception e) {
            // On any failure the list becomes null and the message is built from the exception.
            // Each mapping depends on the exact exception text. The wrong PKCS12 password shows up
            // as a BadPaddingException cause, and "load failed" is read as a wrong PIN.
            arrLstKeys = null;
            e.printStackTrace();
            if (e.getCause() != null && e.getMessage() != null) {
                if (e.getCause().toString().equalsIgnoreCase("javax.crypto.BadPaddingException: Given final block not properly padded")) {
                    strRet = "Enter correct password.";
                } else if (e.getMessage().equalsIgnoreCase("load failed")) {
                    strRet = "Enter correct PIN.";
                } else {
                    strRet = strRet + " - Message::" + e.getMessage() + ":CAUSE: " + e.getCause().toString();
                }

            } else {
                // Reached when either the cause or the message is null. With no cause, the
                // exception's own text is used. Otherwise the cause text is matched against known
                // token errors.
                if (e.getCause() == null) {
                    strRet = e.toString();
                } else if (e.getCause().toString().equals("java.security.ProviderException: Initialization failed")) {
                    strRet = "Browse correct dll file / Insert Smart Card .";
                } else if (e.getCause().toString().equalsIgnoreCase("java.security.NoSuchAlgorithmException: no such algorithm: PKCS11 for provider SunPKCS11-SmartCard")) {
                    strRet = "Check if Smart Card is inserted";
                } else {
                    strRet = e.getCause().toString();
                }

            }
            System.out.println(strRet);
        }
        objKeyListNMessage.setArrLstAliases(arrLstKeys);
        objKeyListNMessage.setStrRetMsg(strRet);
        return objKeyListNMessage;
    }

    /**
     * Signs the uploaded bid, encrypts it and wraps it into a signed envelope
     *
     * @param alias   Selected Alias
     * @param sFile        Uploaded File name
     * @return Success or error message of signing and encrypting the uploaded bid
     */
    public String getDocSigned(String alias, String sFile) {
        String sAlg = "AES";
        String strOutFile = "";
        Cipher cipher = null;
        SecretKey SecKey = null;
        DataOutputStream dataOS = null;
        String sSymmetricKey = null;
        ArrayList arrLstKeys = null;
        FileOutputStream fos = null;
        String strMsg = "";
        FileInputStream fis = null;
        String sEncFile = "";
        String sOK = "";
        String sDelFile = "";
        boolean blnMoreThanOnce = false; //This variable is used to check if we are doing signature instance for already signed document
        boolean blnSignDel = false;
        String sUploadedFileHashBegin = "";
        String sCurrentFileHash = "";
        String sFileOk = "OK";
        BidEncryption obBe = null;
        String sTempFile = "";

        try {
            // Derives the three output paths next to the upload. For example, "/bids/b.pdf" gives
            // "/bids/b_signed.pdf", "/bids/b_final.pdf" and "/bids/b_final_signed.pdf". A name
            // without a dot makes substring throw, and the catch returns the generic failure
            // message.
            sSignedEnv = sFile.substring(0, sFile.lastIndexOf(".")) + "_signed.pdf";

            sEncFile = sFile.substring(0, sFile.lastIndexOf(".")) + "_final.pdf";
            sTempFile = sFile.substring(0, sFile.lastIndexOf(".")) + "_final_signed.pdf";
            // Refuses to overwrite earlier results. The paths are cleared before returning, so the
            // finally block finds nothing to delete.
            if ((new File(sSignedEnv)).exists() || (new File(sEncFile)).exists() || new File(sTempFile).exists()) {
                sEncFile = "";
                sSignedEnv = "";
                return "Already Signed/encrypted files are available for the uploaded bid file.Please remove the existing files and then try once again";
            }

            System.out.println("New Signing Utility For Checking");
            DataTransition obDt = new DataTransition();
            obBe = new BidEncryption();
            // Hash of the upload taken before any work. FileHashCheck compares later hashes
            // against this value.
            sUploadedFileHashBegin = obDt.PdfFileMD(sFile);
            // Returns the key, an "ERROR:" message or a default text. Only an error stops here.
            // With the default text, blnKeyHit is false and the envelope path follows.
            sSymmetricKey = getSymmetricKey(sFile).trim();
            System.out.println("CHECKING SYM KEY");
            if (sSymmetricKey.indexOf("ERROR") >= 0) {
                return sSymmetricKey;
            }

            // Writes the first signature to _signed.pdf, stamping the rdr that validateUpdFile
            // opened.
            sOK = SignTheDoc(alias, sFile, sSignedEnv, false);
            System.out.println("SIGN THE DOC: " + sOK);
            if (!sOK.equals("OK")) {
                // Makes the finally block delete a partial _signed.pdf.
                blnSignDel = true;
                return sOK;
            }
            // Both the upload and the new signed copy must still give the starting PdfFileMD
            // value. Otherwise the mismatch message is returned.
            sCurrentFileHash = FileHashCheck(sFile, obDt, sUploadedFileHashBegin);
            if (!sCurrentFileHash.equals(sFileOk)) {
                return sCurrentFileHash;
            }

            // For example, "/bids/b_signed.pdf" gives "/bids/b_signed_encrypted.pdf".
            strOutFile = sSignedEnv.substring(0, sSignedEnv.lastIndexOf(".")) + "_encrypted.pdf";

            // Direct path: the first page carried a key of at least 32 characters. The signed copy
            // is encrypted with AES under that key, using the provider's default mode and padding,
            // and the method ends here. Both _signed.pdf and the encrypted file remain on disk.
            if (blnKeyHit && (sSymmetricKey.trim().length() >= 32)) {
                cipher = Cipher.getInstance(sAlg);
                SecKey = new SecretKeySpec(obDt.hex2Byte(sSymmetricKey), sAlg);
                cipher.init(Cipher.ENCRYPT_MODE, SecKey);
                fos = new FileOutputStream(strOutFile);
                dataOS = new DataOutputStream(fos);
                fis = new FileInputStream(sSignedEnv);
                obBe.crypt(fis, dataOS, cipher, strOutFile);
                fis.close();
                sCurrentFileHash = FileHashCheck(sFile, obDt, sUploadedFileHashBegin);
                if (!sCurrentFileHash.equals(sFileOk)) {
                    return sCurrentFileHash;
                }
                strMsg = "Uploaded File is Successfully Signed and Encrypted at " + strOutFile;
                return strMsg;
            }
            // Envelope path. The key details must have exactly four items: item 0 goes to the
            // envelope, items 1 and 2 go to encryptSymmetricKey, and item 3 equal to "YES" turns
            // on the annotation check. Any other size returns an empty message.
            arrLstKeys = obDt.getKeyDetails(sFile);
            if (arrLstKeys == null || arrLstKeys.isEmpty()) {
                strMsg = "Uploaded File signed succesfully.Unable to encrypt the file";
                return strMsg;
            }
            if (arrLstKeys.size() != 4) {
                return strMsg;
            }
            // When the check is on, an annotation on any page is taken to mean the upload was
            // edited.
            if (arrLstKeys.get(3).equals("YES")) {
                if (areAnnotsPresent(sFile)) {
                    strMsg = "Uploaded File has been modified.Please upload original downloaded bid";
                }
            }
            if (!strMsg.isEmpty()) {
                return strMsg;
            }
            // Marks the envelope stage. Because of it, the second SignTheDoc call opens the
            // envelope with its own reader.
            blnMoreThanOnce = true;
            sDelFile = sSignedEnv;
            // A fresh key from BidEncryption replaces the page key. Its encoded bytes are turned
            // into text by byte2hex, and that text is digested and encrypted for the recipients.
            SecKey = obBe.getSymmetricKey();
            cipher = Cipher.getInstance(sAlg);
            cipher.init(Cipher.ENCRYPT_MODE, SecKey);
            sSymmetricKey = obDt.byte2hex(SecKey.getEncoded());
            fos = new FileOutputStream(strOutFile);
            dataOS = new DataOutputStream(fos);
            fis = new FileInputStream(sSignedEnv);
            sCurrentFileHash = FileHashCheck(sFile, obDt, sUploadedFileHashBegin);
            if (!sCurrentFileHash.equals(sFileOk)) {
                return sCurrentFileHash;
            }
            // Encrypts the signed copy into strOutFile. strMsg keeps the value crypt returns until
            // a later step replaces it.
            strMsg = obBe.crypt(fis, dataOS, cipher, strOutFile);
            String sSymKeyHash = obDt.keyDigest(sSymmetricKey);
            System.out.println("SYM KEY HASH: " + sSymKeyHash);
            sCurrentFileHash = FileHashCheck(sFile, obDt, sUploadedFileHashBegin);
            if (!sCurrentFileHash.equals(sFileOk)) {
                return sCurrentFileHash;
            }
            // The document hash put into the envelope is taken only after the upload has passed
            // the hash check again.
            String sDocHash = obDt.PdfFileMD(sFile);
            LinkedHashMap<String, String> lhmEncKeys = obBe.encryptSymmetricKey((LinkedHashMap) arrLstKeys.get(2), (ArrayList) arrLstKeys.get(1), sSymmetricKey);
            GenerateEnvelope obGe = new GenerateEnvelope();
            sEncFile = sFile.substring(0, sFile.lastIndexOf(".")) + "_final.pdf";
            // The first argument keeps the leading separator, so "/bids/b.pdf" passes "/b.pdf".
            obGe.generateEnvelopePdf(sFile.substring(sFile.lastIndexOf(File.separator)), sEncFile, strOutFile, (String) arrLstKeys.get(0), sCertDet, lhmEncKeys, sDocHash, sSymKeyHash);
            // The signed copy is deleted once the envelope exists. Its input stream is closed
            // first so that an open handle cannot block the delete on systems that lock open
            // files.
            if (new File(sSignedEnv).exists()) {
                try {
                    fis.close();
                    (new File(sSignedEnv)).delete();
                } catch (Exception ex) {
                    System.out.println("CLOSING File");
                    ex.printStackTrace();
                }
            }
            // decryptSymKeyFile receives the encrypted copy, the hex key and the _signed.pdf path.
            // VerifySignature then reads that path, which checks that the encrypted file can be
            // decrypted back into a signed PDF.
            Boolean blnDecrypt = obBe.decryptSymKeyFile(new FileInputStream(strOutFile), sSymmetricKey, sSignedEnv);
            System.out.println("SIGNED ENV FILE NAME: " +strOutFile + "--"+sSignedEnv + "--" + blnDecrypt);
            sCurrentFileHash = FileHashCheck(sFile, obDt, sUploadedFileHashBegin);
            // If the hashes match but decryption failed, the generic failure message is returned.
            // Otherwise the hash message is returned.
            if (!sCurrentFileHash.equals(sFileOk) || !blnDecrypt) {
                return sCurrentFileHash.equals(sFileOk) ? "Issue in signing and encrypting the document." : sCurrentFileHash;
            }
            //at this point we can check the sig
            String sChk = VerifySignature(sSignedEnv);
            System.out.println("VERIFY DOC: " + sChk);
            // After a good verification, the envelope itself is signed: "/bids/b_final.pdf"
            // becomes "/bids/b_final_signed.pdf". If that signing fails, strMsg still holds what
            // crypt returned.
            if (sChk.equals("OK")) {
                sSignedEnv = sEncFile.substring(0, sEncFile.lastIndexOf(".")) + "_signed.pdf";
                sOK = SignTheDoc(alias, sEncFile, sSignedEnv, blnMoreThanOnce);
                if (sOK.equals("OK")) {
                    strMsg = "Envelope is successfully generated at " + sSignedEnv + ".";
                }
                return strMsg;
            } else {
                return "Signed Bid is modified after signing.Please Remove all files and try once again";
            }

        } catch (Exception e) {
            e.printStackTrace();
            strMsg = "Issue in signing and encrypting the document.";
            return strMsg;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    Logger.getLogger(GettingKeys.class.getName()).log(Level.SEVERE, null, ex);
                }


                try {
                    fos.flush();
                } catch (IOException ex) {
                    Logger.getLogger(GettingKeys.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
            if (dataOS != null) {
                try {
                    dataOS.close();
                    dataOS.flush();

                } catch (IOException ex) {
                    Logger.getLogger(GettingKeys.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    Logger.getLogger(GettingKeys.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // On the envelope path the encrypted intermediate is removed. Together with the
            // unsigned _final.pdf removed next, this leaves _final_signed.pdf as the result.
            if (!blnKeyHit && (new File(strOutFile)).exists()) {
                (new File(strOutFile)).delete();
            }
            if ((new File(sEncFile)).exists()) {
                (new File(sEncFile)).delete();
            }
            if (!blnMoreThanOnce && (new File(sDelFile)).exists()) {
                (new File(sDelFile)).delete();
            }
            // Only a failed first signing sets this flag, and it removes the partial signed file.
            if (blnSignDel) {
                if ((new File(sSignedEnv)).exists()) {
                    (new File(sSignedEnv)).delete();
                }
            }
        }

    }

    /**
     * Adds a certifying, visible signature with the key found for alias (in the form alias,serial)
     * and writes the result to sOutFileSigned. It returns "OK" or an error message. When
     * blnMoreThanOnce is false, it stamps the reader already held in rdr, so sFile must have been
     * opened earlier, for example by validateUpdFile. When it is true, it opens sFile itself.
     */
    public String SignTheDoc(String alias, String sFile, String sOutFileSigned, boolean blnMoreThanOnce) {
        String strMsg = "";
        Certificate[] certificationChain = null;
        PrivateKey privateKey = null;
        String strDocSymKey = "";
        FileOutputStream fout = null;
        PdfStamper stp = null;
        DataOutputStream dos = null;
        FileInputStream fis = null;
        boolean blnError = false;
        PrivateKeyInfo objPrivateKeyInfo = null;
        String sPath = "";
        try {
            System.out.println("INSIDE THE SIGN");
            if (!blnMoreThanOnce) {
                strMsg = "OK";
            } else {
                strMsg = "OK";
                rdr = new PdfReader(sFile);
            }

            System.out.println("STRMSG: " + strMsg);
            if (strMsg.equals("OK")) {
                strDocSymKey = "Enable above line after getting sym key from doc";
                if (strDocSymKey.isEmpty()) {
                    strMsg = "Key not found with in the document.In valid document";
                } else {
                    // Besides returning the key and the chain, this call sets sCertDet for the
                    // envelope.
                    objPrivateKeyInfo = getCertChainNPrvKey(alias, chArrPwd);
                    certificationChain = objPrivateKeyInfo.getChain();
                    privateKey = objPrivateKeyInfo.getKey();
                    System.out.println(objPrivateKeyInfo.getStrStatus());
                    if (certificationChain != null && privateKey != null) {
                        System.out.println("INSIDE SIGNATURE: " + sOutFileSigned);
                        fout = new FileOutputStream(sOutFileSigned);

                        // The output path must contain File.separator. A "temp" file in the same
                        // directory is used as temporary storage, and append mode adds the
                        // signature as an incremental update so the bytes already in the file stay
                        // unchanged.
                        sPath = sOutFileSigned.substring(0, sOutFileSigned.lastIndexOf(File.separator));
                        stp = PdfStamper.createSignature(rdr, fout, '\0', new File(sPath + "/temp"), true);
                        PdfSignatureAppearance sap = stp.getSignatureAppearance();
                        // Makes this a certification signature that allows no later changes to the
                        // document.
                        sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);

                        // digital signature details
                        StringBuilder sb = new StringBuilder();
                        sb.append("Signed By ");
                        // The visible text shows the common name of the first certificate in the
                        // chain, which is the signer.
                        sb.append(CertificateInfo.getSubjectFields((X509Certificate) certificationChain[0]).getField("CN"));
                        sb.append('\n');
                        SimpleDateFormat sd = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z");
                        sb.append("Date:");
                        sb.append(sd.format(sap.getSignDate().getTime()));
                        sap.setLayer2Text(sb.toString());
                        // Shows the signature in a 100 by 100 box at the lower-left corner of page
                        // 1. The null field name lets iText generate one.
                        sap.setVisibleSignature(new Rectangle(0, 0, 100, 100), 1, null);

                        // Uses the Adobe.PPKLite filter with a detached PKCS#7 subfilter. Reason,
                        // location and contact are copied from the appearance, which sets none of
                        // them here.
                        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);

                        dic.setReason(sap.getReason());
                        dic.setLocation(sap.getLocation());
                        dic.setContact(sap.getContact());
                        dic.setDate(new PdfDate(sap.getSignDate()));
                        sap.setCryptoDictionary(dic);
                        // Sign
                        int contentEstimated = 15000;
                        System.out.println("PROVIDER: " + sMyProvider);
                        ExternalDigest digest = new BouncyCastleDigest();
                        // SHA-256 with the key store's own provider, so a key held on a token is
                        // used inside that provider.
                        ExternalSignature pks = new PrivateKeySignature(privateKey, "SHA-256", sMyProvider);
                        // No CRL, OCSP or timestamp data is embedded.
                        MakeSignature.signDetached(sap, digest, pks, certificationChain, null, null, null, contentEstimated, MakeSignature.CryptoStandard.CMS);
                        strMsg = "OK";
                    } else {
                        if (privateKey == null) {
                            strMsg = "Unable to get Private Key from selected Certificate";
                        } else {
                            if (certificationChain == null) {
                                strMsg = "Unable to get certificate chain from selected Certificate";
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            blnError = true;
            e.printStackTrace();
            // String.valueOf keeps a null message from throwing. The "Bad UID" text is treated as
            // a removed key store source.
            if (String.valueOf(e.getMessage()).indexOf("Bad UID") >= 0) {
                strMsg = "Unable to get Private Key as the KeyStore source is removed.";
            } else {
                strMsg = "Signing Document: " + e.getMessage() + ":CAUSE:" + e.getCause();
            }
            System.out.println(strMsg);
            return strMsg;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    System.out.println("fis close: " + ex.getCause().getLocalizedMessage());
                }

            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException ex) {
                    System.out.println("dos close: " + ex.getCause().getLocalizedMessage());
                }

            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException ex) {
                    System.out.println("fout close: " + ex.getCause().getLocalizedMessage());
                }

            }
            // After any failure, the PKCS#11 provider is unregistered and its name cleared. The
            // next getCertsList call then registers a fresh one without trying to remove it first.
            if (pkcs11Provider != null && blnError) {
                pkcs11ProviderName = pkcs11Provider.getName();
                Security.removeProvider(pkcs11ProviderName);
                pkcs11ProviderName = "";
            }
        }
        return strMsg;
    }

    /**
     * Accepts a path only if it ends in .pdf (in any case) and iText can open it without finding
     * signature fields. It returns "OK" or a message. The reader stays in rdr, and the first
     * signing later stamps it.
     */
    public String validateUpdFile(String sFilePath) {
        String sValid = "";
        ArrayList arrLstSigns = null;
        AcroFields af = null;
        if (!sFilePath.toUpperCase().endsWith(".PDF")) {
            sValid = "Only PDF files are to be uploaded.";
        } else {
            try {
                rdr = new PdfReader(sFilePath);
                af = rdr.getAcroFields();
                Map<String, AcroFields.Item> fields = af.getFields();
                for (AcroFields.Item item : fields.values()) {
                    // Only logs the page number of each field widget. This does not affect the
                    // result.
                    for (int k = 0; k < item.size(); ++k) {
                        int p = item.getPage(k);
                        System.out.println("p: " + p);
                    }
                }
                arrLstSigns = af.getSignatureNames();
                System.out.println("SIGNS: " + arrLstSigns);
                if (arrLstSigns.size() > 0) {
                    // Logs whether the first signature covers the whole document. Any signature at
                    // all makes the file invalid.
                    System.out.println("BSIGNS: " + af.signatureCoversWholeDocument(arrLstSigns.get(0).toString()));
                    sValid = "Invalid PDF file: Signed files are not alowed";
                } else {
                    sValid = "OK";
                }
            } catch (Exception e) {
                e.printStackTrace();
                sValid = "Invalid PDF file: " + e.getMessage() + "CAUSE: " + e.getCause();
                System.out.println(sValid);
            }
        }
        return sValid;
    }

    /**
     * Splits alias,serial at the last separator and scans the key store for a key entry whose
     * decimal serial matches and whose key usage has both signing bits. On a match it fills in the
     * chain, the key and the status "GOTPKI", and sets sCertDet. If nothing matches, only the
     * status text is set. If the separator is missing, substring throws and the status holds the
     * error.
     */
    private PrivateKeyInfo getCertChainNPrvKey(String sAliasNSerialNo, char[] chArrPassPWd) {
        PrivateKeyInfo objPrivateKeyInfo = new PrivateKeyInfo();
        int iPos = 0;
        String sAlias = null;
        String strSrlNo = "";
        SimpleDateFormat sdf = null;
        String sNotAfterTime = "";
        try {
            System.out.println("ALIAS: " + sAliasNSerialNo);
            iPos = sAliasNSerialNo.lastIndexOf(sAliasSep);
            sAlias = sAliasNSerialNo.substring(0, iPos);
            strSrlNo = sAliasNSerialNo.substring(iPos + 1);
            aliasesEnum = aKeyStore.aliases();
            objPrivateKeyInfo.setStrStatus("Trying to get Private Key Details From Selected Certificate");
            sCertAlias = null;
            sdf = new SimpleDateFormat("ddMMyyyy");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            while (aliasesEnum.hasMoreElements()) {
                sCertAlias = (String) aliasesEnum.nextElement();
                tmpCert = aKeyStore.getCertificate(sCertAlias);
                tmpX509 = (X509Certificate) tmpCert;
                System.out.println("ALIAS: " + sCertAlias);
                System.out.println("CHECKING SRL NO:: " + tmpX509.getSerialNumber());
                System.out.println("CERT ENTRY: " + aKeyStore.isCertificateEntry(sCertAlias));
                // Skips trusted-certificate entries, key entries with a different serial, and
                // certificates without a key-usage extension. The entry is found by its serial
                // number as text.
                if ((!aKeyStore.isCertificateEntry(sCertAlias) && !tmpX509.getSerialNumber().toString().equals(strSrlNo))
                        || aKeyStore.isCertificateEntry(sCertAlias) || tmpX509.getKeyUsage() == null) {
                    continue;
                }
                if (tmpX509.getKeyUsage() != null) {
                    blnKeyUsage = tmpX509.getKeyUsage();
                    System.out.println("KEY USAGE: " + blnKeyUsage[0] + "--" + blnKeyUsage[1] + tmpX509.getSerialNumber().toString() + "--" + strSrlNo);
                    if (blnKeyUsage[0] && blnKeyUsage[1] && tmpX509.getSerialNumber().toString().equals(strSrlNo)) {
                        objPrivateKeyInfo.setChain(aKeyStore.getCertificateChain(sCertAlias));
                        objPrivateKeyInfo.setKey((PrivateKey) aKeyStore.getKey(sCertAlias, chArrPassPWd));
                        objPrivateKeyInfo.setStrStatus("GOTPKI");
                        // The expiry is written as day, month and four-digit year in UTC, so it
                        // can differ by a day from local formatting.
                        sNotAfterTime = sdf.format(tmpX509.getNotAfter());
                        if (sNotAfterTime == null || sNotAfterTime.isEmpty()) {
                            sNotAfterTime = (new SimpleDateFormat("ddMMyyyy")).format(tmpX509.getNotAfter());
                        }
                        System.out.println("TESTING NOT AFETR : " + tmpX509.getNotAfter());
                        sCertDet = tmpX509.getSerialNumber().toString() + "#" + sNotAfterTime;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("SERIAL NO: " + strSrlNo);
            strSrlNo = "Getting Cert chain and Private Key: " + e.getMessage() + "CAUSE: " + e.getCause();
            objPrivateKeyInfo.setStrStatus(strSrlNo);
        }
        return objPrivateKeyInfo;
    }

    /**
     * Reads the content stream of page 1 and takes its first string token. If that text has a
     * colon after its first character, it returns the part between the first and second colons and
     * sets blnKeyHit. For example, "KEY:abc" gives "abc" and "a:b:c" gives "b". Text without a
     * colon leaves the default message. An exception returns "ERROR: ...", which stops
     * getDocSigned.
     */
    private String getSymmetricKey(String sFilePath) {
        String sSymKey = "This document cannot be Encrypted";
        PdfReader reader = null;
        boolean blnHit = false;
        byte[] streamBytes = null;
        PRTokeniser tokenizer = null;
        String myValue = "";
        String strSep = ":";
        String[] sVals = null;

        blnKeyHit = false;
        try {
            reader = new PdfReader(sFilePath);
            // the key is the first string on the first page
            if (reader.getNumberOfPages() > 0 && !blnHit) {
                streamBytes = reader.getPageContent(1);
                tokenizer = new PRTokeniser(new RandomAccessFileOrArray(
                        new RandomAccessSourceFactory().createSource(streamBytes)));
                while (tokenizer.nextToken()) {
                    if (tokenizer.getTokenType() == PRTokeniser.TokenType.STRING) {
                        myValue = tokenizer.getStringValue().trim();
                        blnHit = true;
                        break;
                    }
                }
            }
            // The position must be above 0, so a value such as ":abc" with nothing before the
            // colon is not accepted as a key.
            if (myValue.indexOf(strSep) > 0) {
                sVals = myValue.split(strSep);
                if (sVals.length > 1) {
                    sSymKey = sVals[1];
                    blnKeyHit = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getCause() == null || e.getMessage() == null) {
                System.out.println("Unable to find key");
            }
            sSymKey = "ERROR: " + e.getMessage() + "CAUSE: " + e.getCause();
        }
        System.out.println("SYMKEY: " + (blnKeyHit ? "found" : sSymKey));
        return sSymKey;
    }

    /**
     * Reads the whole file, since the \A delimiter matches only at input start, and strips all
     * whitespace so that wrapped Base64 decodes. It then decrypts with RSA and PKCS#1 v1.5
     * padding, using the private key found for alias, and turns the bytes into text with the
     * platform charset. An empty file makes next() throw, and the catch returns an "ERROR:"
     * message.
     */
    public String decryptPassword(String alias, String sEncPasswordPath) {
        PrivateKeyInfo objPrivateKeyInfo = null;
        Cipher rsaCipher = null;
        String sRetMsg = "";
        byte[] decodedBytes = null;
        String sEncPassword = "";

        try {
            objPrivateKeyInfo = getCertChainNPrvKey(alias, chArrPwd);
            sEncPassword = new Scanner(new FileInputStream(sEncPasswordPath), "UTF8").useDelimiter("\\A").next();
            sEncPassword = sEncPassword.replaceAll("\\s", "");

            rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            rsaCipher.init(Cipher.DECRYPT_MODE, objPrivateKeyInfo.getKey());
            decodedBytes = rsaCipher.doFinal(Base64.getDecoder().decode(sEncPassword));
            sRetMsg = new String(decodedBytes);
			sRetMsg = "Decrypted Reverse Auction Password: " + sRetMsg;

        } catch (Exception e) {
            e.printStackTrace();
            sRetMsg = "ERROR: " + e.getMessage() + "::" + e.getCause();
            System.out.println(sRetMsg);
        }
        return sRetMsg;
    }

    /**
     * Windows MY can hold several entries with the same alias. This method rewrites the private
     * alias fields by reflection so that each one is distinct: three entries named "Signer" become
     * "Signer", "Signer-1" and "Signer-2". An entry whose alias equals the decimal hashCode of its
     * first certificate keeps its name but still reserves it. Any reflection error is only logged,
     * and the aliases stay unchanged.
     */
    private void fixAliases(KeyStore keyStore) {
        KeyStoreSpi keyStoreSpi;
        Set tmpAliases = new HashSet();
        try {
            // Get keyStore's "private" keyStoreSpi instance variable and make it accessible.
            Field field = keyStore.getClass().getDeclaredField("keyStoreSpi");
            field.setAccessible(true);
            // Retrieve the keyStoreSpi
            keyStoreSpi = (KeyStoreSpi) field.get(keyStore);
            if ("sun.security.mscapi.KeyStore$MY".equals(keyStoreSpi.getClass().getName())) {
                // give entries with duplicate aliases a numbered suffix so each one can be addressed
                field = keyStoreSpi.getClass().getEnclosingClass().getDeclaredField("entries");
                field.setAccessible(true);
                Collection entries = (Collection) field.get(keyStoreSpi);
                for (Iterator itr = entries.iterator(); itr.hasNext();) {
                    final Object entry = itr.next();
                    field = entry.getClass().getDeclaredField("certChain");
                    field.setAccessible(true);
                    X509Certificate[] certificates = (X509Certificate[]) field.get(entry);
                    final String hashCode = Integer.toString(certificates[0].hashCode());
                    field = entry.getClass().getDeclaredField("alias");
                    field.setAccessible(true);
                    final String alias = (String) field.get(entry);
                    String tmpAlias = alias;
                    for (int i = 1; tmpAliases.contains(tmpAlias); i++) {
                        tmpAlias = alias + "-" + i;
                    }
                    tmpAliases.add(tmpAlias);
                    if (!alias.equals(hashCode)) {
                        field.set(entry, tmpAlias);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Error from fixAliases : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns "OK" only if both the upload and the current sSignedEnv give the starting hash.
     * Exceptions from hashing reach the caller's catch.
     */
    private String FileHashCheck(String sFile, DataTransition obDt, String sUploadedFileHashBegin) throws Exception {
        String sRet = "Unable to generate hash of " + sFile;
        if (sUploadedFileHashBegin.equals(obDt.PdfFileMD(sFile)) && sUploadedFileHashBegin.equals(obDt.PdfFileMD(sSignedEnv))) {
            sRet = "OK";
        } else {
            sRet = "Uploaded file is changed on the disk";
        }
        return sRet;
    }

	/**
	 * Checks each signature that covers the whole document. If verification with the default
	 * providers throws, Bouncy Castle is inserted at position 20, or at the end of a shorter list,
	 * and the check is retried naming it. Once any such signature verifies, the result stays "OK".
	 * A file that cannot be read throws to the caller.
	 */
	public String VerifySignature(String sSignedFile) throws Exception {
        String sRet = "";
        String name = "";
        PdfPKCS7 pk = null;
        Provider provider = null;
        String sProvider = null;
        X509Certificate[] pkc = null;
        Class c = null;
        PdfReader reader = null;
        AcroFields af = null;
        ArrayList names = null;
        boolean blnHit = false;

        reader = new PdfReader(sSignedFile);
        af = reader.getAcroFields();
        names = af.getSignatureNames();
        sRet = "Issue in verifying signature of the document.";
        for (int k = 0; k < names.size(); ++k) {
            name = (String) names.get(k);
            if (af.signatureCoversWholeDocument(name)) {
                try {
                    pk = af.verifySignature(name);
                    blnHit = true;
                } catch (Exception e) {
                    c = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
                    Security.insertProviderAt((Provider) c.newInstance(), 20);
                    provider = (Provider) c.newInstance();
                    sProvider = provider.getName();
                    try {
                        pk = af.verifySignature(name, sProvider);
                        blnHit = true;
                        System.out.println("Verify Signatures SIGN VERIFY WITH BC: ");
                    } catch (Exception excp) {
                        System.out.println("Provider error:");
                        excp.printStackTrace();
                    }
                }
                if (blnHit) {
                    System.out.println("GOT PK");
                    if (pk.verify()) {
                        sRet = "OK";
                    }
                    Security.removeProvider(sProvider);
                }
            }
        }
        return sRet;
    }

    /**
     * Signs any PDF to the _signed.pdf path next to it, without encryption or an envelope. It
     * refuses if that file exists. Like the bid path, it needs rdr opened by validateUpdFile
     * beforehand.
     */
    public String getOtherThanBidSigned(String sAlias, String sFile) {
        String sRet = "";
        try {
            sSignedEnv = sFile.substring(0, sFile.lastIndexOf(".")) + "_signed.pdf";
            if (new File(sSignedEnv).exists()) {
                sRet = "Already signed file is available with the same name.Please remove the existing file and then try once again";
            } else {

                sRet = SignTheDoc(sAlias, sFile, sSignedEnv, false);
                if (sRet.equals("OK")) {
                    sRet = "Signed Document is successfully generated at " + sSignedEnv + ".";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            sRet = "Issue in Signing Document";
        }
        return sRet;
    }

    /**
     * Checks pages from 1 upward and returns true as soon as any page dictionary has an /Annots
     * array.
     */
    private boolean areAnnotsPresent(String sMyFile) {
        PdfDictionary dic = null;
        PdfArray annots = null;
        boolean blnPbAnnot = false;
        PdfReader pdfRdr = null;
        try {
            pdfRdr = new PdfReader(sMyFile);
            for (int i = 1; i <= pdfRdr.getNumberOfPages(); i++) {
                dic = pdfRdr.getPageN(i);
                annots = dic.getAsArray(PdfName.ANNOTS);
                System.out.println("TEST ANNOTS: " + annots);
                if (annots != null) {
                    if (!blnPbAnnot) {
                        blnPbAnnot = true;
                        break;
                    }
                }
            }

        } catch (Exception e) {
            // an unreadable file counts as having no annotations
        } finally {
            if (pdfRdr != null) {
                pdfRdr.close();
            }
        }
        return blnPbAnnot;
    }

}
