/*
 * Generates AES keys, wraps a key string under chains of RSA public keys, and decrypts a file with
 * an AES key given in hex. encryptSymmetricKey applies each opener's public key in turn. It uses
 * private helpers to parse Base64 X.509 keys and to run RSA PKCS#1 on each chunk, and it returns
 * hex per combination. decryptSymKeyFile builds an AES cipher, hands the streams to crypt, and
 * reads success from crypt's message text.
 */
package BrameLio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class BidEncryption {

	
	/**
	 * Algorithm name shared by key generation, the decryption key spec and the decryption cipher.
	 */
	String strSymAlg = "AES";

		
	public SecretKey getSymmetricKey() throws Exception
	{
		SecureRandom random  = null;  
		KeyGenerator keygen = null;
		SecretKey secKey = null;

    	keygen = KeyGenerator.getInstance(strSymAlg); 
    	random = new SecureRandom(); 
    	       
        //KEY SIZE LEFT TO THE PROVIDER DEFAULT
        keygen.init(random);  
        secKey = keygen.generateKey();
        	        
        return secKey;		
	}
	
	
	/**
	 * For each combination string such as "A->B", returns its hex ciphertext keyed by the
	 * combination as passed in, newlines included. The UTF-8 bytes of sSymKey are encrypted with
	 * B's public key first, then that whole output with A's, so the first opener's layer is
	 * outermost.
	 */
	public LinkedHashMap<String, String> encryptSymmetricKey(LinkedHashMap<String, String> hmOpnPubKey, 
			ArrayList<String> arrLstOpenrComb, String sSymKey) throws Exception
	{
		String[] sArrEmp = null;
		InputStream symKeyStream = null;
		// Plaintext chunk size; each chunk must fit one RSA PKCS#1 block, which holds at most the
		// modulus length minus 11 bytes (245 for a 2048-bit key).
		byte[] buf = new byte[100];
		byte[] encKey = null;
		int bufLen = 0; 
		String sPubKeyEmp = "";
		BouncyCastleProvider bcp = null;
		ByteArrayOutputStream baos = null;
		DataTransition obDt = null;
		LinkedHashMap<String, String> lhmRet = null;
		PublicKey pubKeyEnc = null;
		
		lhmRet = new LinkedHashMap<String, String>();
		obDt = new DataTransition();
		bcp = new BouncyCastleProvider();
		Security.addProvider(bcp); //ADDING BC PROVIDER FOR PUBLICKEY ENCRYPTION 
				
		for(int i = 0; i < arrLstOpenrComb.size(); i++)
		{
			sArrEmp = arrLstOpenrComb.get(i).replaceAll("\\n", "").split("\\->"); //SETTING UP SEQUENCE OF ENCRYPTION
				
			symKeyStream = new ByteArrayInputStream(sSymKey.getBytes("UTF-8")); //READING SYMMETRIC KEY PER COMBINATION OF OPENER
			for(int j = sArrEmp.length-1; j >= 0; j--) //START ENCRYPTING FROM LOWEST LEVEL
			{
				// Each layer reads the previous layer's output in 100-byte chunks. With 2048-bit
				// keys, a 32-byte key gives 256 bytes after one layer, which splits into
				// 100+100+56 bytes and gives 768 bytes after the second.
				baos = new ByteArrayOutputStream();
				pubKeyEnc = getPublicKeyFromString(hmOpnPubKey.get(sArrEmp[j])); //GETTING PUBLICKEY OF OPENER
				while ((bufLen = symKeyStream.read(buf)) != -1) //READING THE DATA CHUNK BY CHUNK INTO THE BUFFER
				{
					// copyBytes hands back buf itself on a full 100-byte read; this works because
					// the chunk is encrypted before the next read overwrites buf.
					encKey = this.encrypt(obDt.copyBytes(buf, bufLen), pubKeyEnc); //ENCRYPTING EACH CHUNK READ INTO THE BUFFER
					baos.write(encKey);
				}
				// The next, outer layer consumes this layer's ciphertext.
				symKeyStream = new ByteArrayInputStream(baos.toByteArray());
			}

        	// baos holds the outermost layer, the one written at j = 0.
        	lhmRet.put(arrLstOpenrComb.get(i), obDt.byte2hex(baos.toByteArray())); //STORING IT AS HEX STRING FROM BYTE ARRAY
		}
		
		return lhmRet;
	}	
	
	
	//ENCRYPTING BYTE ARRAY WITH RSA PUBLIC KEY
	private byte[] encrypt(byte [] text, PublicKey key) throws Exception 
	{
		byte [] cipherText = null;
			
		// ECB with PKCS#1 v1.5 padding on a single block; input longer than the key allows makes
		// doFinal throw.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");  
	    // encrypt the plain text using the public key
	    cipher.init(Cipher.ENCRYPT_MODE, key);
	    cipherText = cipher.doFinal(text);
	      
	    return cipherText;	      
	} 
	

	  //GETTING RSA PUBLICKEY OBJECT FROM BASE64 PUBLIC KEY STRING
	 private PublicKey getPublicKeyFromString(String key) throws Exception
	 {
	     // The MIME decoder skips line breaks and other non-Base64 characters, so keys wrapped
	     // over several lines still parse.
	     Base64.Decoder b64 = Base64.getMimeDecoder();
	     KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	     EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(b64.decode(key));

	     PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

	     return publicKey;
	 }

	 
		/**
		 * Treats sEncSymKey as the raw AES key in hex and decrypts fis into the file named
		 * sSignedEnv. Returns true only when crypt's message contains "success" after index 0,
		 * which its own success text ("Uploaded File is Successfully...") does. Failures inside
		 * crypt come back as false, and fis is closed either way.
		 */
		public boolean decryptSymKeyFile(FileInputStream fis, String sEncSymKey, String sSignedEnv) throws Exception
		{
			boolean blnDecrypt = false;
		    Cipher cipher = null;  
		    byte[] wrappedKey = null;
		    DataTransition obDt = null;
			String sRet = "";
			
			try 
			{
				obDt = new DataTransition();
				// hex2Byte returns null on bad hex, and SecretKeySpec rejects a null key, so
				// malformed input throws here.
				wrappedKey = obDt.hex2Byte(sEncSymKey); 
				Key secretKey = new SecretKeySpec(wrappedKey,strSymAlg);
				
		        // Bare "AES" leaves the mode and padding to the provider default.
		        cipher = Cipher.getInstance(strSymAlg);
		        cipher.init(Cipher.DECRYPT_MODE, secretKey);

		        sRet = this.crypt(fis, new FileOutputStream(sSignedEnv), cipher, sSignedEnv);
		  	    if(sRet.toLowerCase().indexOf("success") > 0)
		  	    	blnDecrypt = true;
			}
			finally
			{
				if(fis != null)
					fis.close();
			}
			return blnDecrypt;
		}
		
		 // ---- Use cipher to crypt the input stream ------
	    public String crypt(FileInputStream in, OutputStream out, Cipher cipher, String strOutFile) 
	    {
	    	  int blockSize = cipher.getBlockSize();
	    	  // Sized to hold one block's update output.
	    	  int outputSize = cipher.getOutputSize(blockSize);
	    	  byte[] inBytes = new byte[blockSize];
	    	  byte[] outBytes = new byte[outputSize];
	    	    
	    	  int inLength = 0;
	    	  int outLength = 0;
			  boolean more = true;
			  String sRet = "";
			  
			  try
			  {
		    	  while (more) 
		    	  {
		    		  inLength = in.read(inBytes);
		              // Any read shorter than a block, including -1 at end of stream, ends the
		              // loop.
		              if (inLength == blockSize) 
		              {
		            	  outLength = cipher.update(inBytes, 0, blockSize, outBytes);
		            	  out.write(outBytes, 0, outLength);
		              } 
		              else
		            	  more = false;
		          }
		    	  
		    	  if (inLength > 0)
		    		  outBytes = cipher.doFinal(inBytes, 0, inLength);
		    	  else 
		    		  outBytes = cipher.doFinal();
		        
		    	  out.write(outBytes);
		    	  sRet = "Uploaded File is Successfully Encrypted at " + strOutFile;
			  }
			  catch (Exception e) 
			  {
				  e.printStackTrace();
				  sRet = e.getMessage() + "CAUSE: " + String.valueOf(e.getCause());			      
			  }
			  return sRet;
	    }

}
