/*
 * Provides hex encoding, byte copying, SHA-256 digests, and reading of key details from the text
 * of a PDF envelope. getKeyDetails first checks the bookmarks for a marker title. It then extracts
 * page text between <START> and <END>, the same markers GenerateEnvelope writes as invisible text.
 * byte2hex formats both digests.
 */
package BrameLio;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.SimpleBookmark;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class DataTransition {

	/**
	 * Turns each pair of hex digits into one byte, e.g. "0aFF" gives {10, -1}. A trailing odd
	 * digit is ignored, and any non-hex pair makes the result null.
	 */
	public byte[] hex2Byte(String str)
	{
	    byte[] bytes = null;
	    
	    try
	    {
	        bytes = new byte[str.length() / 2];
	        for (int i = 0; i < bytes.length; i++)
	        {
	            bytes[i] = (byte) Integer
	                    .parseInt(str.substring(2 * i, 2 * i + 2), 16);
	        }	    	
	    }
	    catch(Exception e)
	    {
	    	bytes = null;
	    }
	    
	    return bytes;
	}

	
	/**
	 * Lower-case, two digits per byte: -1 gives "ff", 10 gives "0a".
	 */
	public String byte2hex(byte[] b)
	{
		String hs = "";
		String stmp = "";

		for (int n = 0; n < b.length; n++)
		{
			stmp = Integer.toHexString(b[n] & 0xff);
			if (stmp.length() == 1)
				hs += ("0" + stmp);
			else
				hs += stmp;
		}

		return hs;
	}
	
	/**
	 * Returns arr itself when length equals arr.length, otherwise a new array of its first length
	 * bytes, so the result may change when the caller refills arr.
	 */
	public byte[] copyBytes(byte[] arr, int length)
	{
		byte[] newArr = null;
		
		if(arr.length == length)
			newArr = arr;
		else
		{
			newArr = new byte[length];

			for(int i = 0; i < length; i++)
				newArr[i] = arr[i];
		}
		
		return newArr;
	}

	
	/**
	 * Returns null when no bookmark has the marker title, and an empty list when the markers or
	 * any field are missing. Otherwise returns [description, combination list, name-to-key map,
	 * "YES"/"NO" price-bid flag].
	 */
	public ArrayList getKeyDetails(String sFile) throws Exception
	{
		LinkedHashMap<String, String> lhmKeys = null;
		ArrayList<String> arrLstOpnCombi = null;
		String strText = "";
		String[] strTemp = null;
		String sStartCheck = "<START>", sEndCheck = "<END>";
		PdfReader reader = null;
	    HashMap<String, Object> hm = null;
	    List bookmarks = null;
		int	iPage = 0;
		String sSep = "#";
		ArrayList arrLstRet = null;
		String sEnvelopeDesc = "";
		String sCombi = "COMBI:";
		String strPB = "NO";

		try
		{
		    reader = new PdfReader(sFile);
		    bookmarks = SimpleBookmark.getBookmark(reader);
		    if (bookmarks != null) 
		    {
		    	for(int j=0; j<bookmarks.size(); j++)
	 	    	{
		    		hm = (HashMap) bookmarks.get(j);
		    		
			    	if(hm.get("Title").toString().trim().equals("HPCL Info"))
			    	{  			
			    		iPage = 1;
			    		break;
			    	}
	 	    	}
		    }
		}
		finally
		{
			if(reader != null)
				reader.close();
		}
		
		
		try
		{
			if(iPage <= 0)
				return arrLstRet;

			arrLstRet = new ArrayList();
			reader = new PdfReader(sFile);
			// Page text accumulates up to and including the first page that holds <END>.
			for(iPage = 1; iPage <= reader.getNumberOfPages(); iPage++)	
			{ 
			    strText = strText + PdfTextExtractor.getTextFromPage(reader, iPage);
			    if(PdfTextExtractor.getTextFromPage(reader, iPage).indexOf(sEndCheck) >= 0)
			    	break;
			}
			
			if(strText.indexOf(sStartCheck) >= 0 && strText.indexOf(sEndCheck) >= 0)
			{
				strText = strText.substring(strText.indexOf(sStartCheck) + sStartCheck.length(), strText.indexOf(sEndCheck));	
				
				strTemp = strText.split("KEY:");
				
				// Counts as a price bid only when the phrase starts at index 1, after exactly one
				// leading character.
				if(strTemp[0].indexOf("Price Bid Envelope") == 1)
					strPB = "YES";
				
				arrLstOpnCombi = new ArrayList<String>();
				// COMBI: must follow some description text. The parse skips it plus one separator
				// character, then splits the rest on '#'.
				if(strTemp[0].trim().indexOf(sCombi) > 0)
				{
					Collections.addAll(arrLstOpnCombi, strTemp[0].trim().substring(strTemp[0].trim().indexOf(sCombi) + sCombi.length() + 1).split(sSep));
					sEnvelopeDesc = strTemp[0].trim().substring(0, strTemp[0].trim().indexOf(sCombi));
				}
				
				lhmKeys = new LinkedHashMap<String, String>();
				for(int j=1; j<strTemp.length; j++)
				{
					// Each entry after KEY: has the form "name#value". An entry with no '#'
					// throws, and a repeated name keeps the last value.
					strTemp[j] = strTemp[j].trim();
		    		lhmKeys.put(strTemp[j].split(sSep)[0], strTemp[j].split(sSep)[1]);
				}
				
				if(arrLstOpnCombi != null && !arrLstOpnCombi.isEmpty() && !lhmKeys.isEmpty() && !sEnvelopeDesc.isEmpty())
				{
					arrLstRet = new ArrayList();
					arrLstRet.add(sEnvelopeDesc);
					arrLstRet.add(arrLstOpnCombi);
					arrLstRet.add(lhmKeys);
					arrLstRet.add(strPB);
				}
			}
			return arrLstRet;
		}
		finally
		{
			if(reader != null)
				reader.close();
		}		
	}

	
	//METHOD TO CREATE MESSAGE DIGEST OF A PDF FILE BY READING THE CONTENT OF EACH PAGE
	public String PdfFileMD(String sFile) throws Exception
	{
		 int totalPages = 0, pageCount = 0; 
		 byte[] streamBytes = null; 

		 String myFileDigest = "";
		 String strDigestAlg = "SHA-256";
		 MessageDigest md = null;
		 byte[] mdbytes = null;
		 PdfReader rdr = null;

		 try
		 {
			 rdr = new PdfReader(sFile);
			 totalPages = rdr.getNumberOfPages();
			 md = MessageDigest.getInstance(strDigestAlg);
			 while (pageCount < totalPages) 
			 { 
				  pageCount++; 
				  // Only each page's raw content stream feeds the digest, so attachments and
				  // annotations do not change it.
				  streamBytes = rdr.getPageContent(pageCount); 
		  
				  md.update(streamBytes); 
			 }
		 
	        mdbytes = md.digest();
	   
	        myFileDigest = byte2hex(mdbytes);
		 }
		 finally
		 {
			 if(rdr != null)
			 rdr.close();
		 }
	        
		 // Also prints the digest to standard output.
		 System.out.println("FILEDIGEST: " + sFile + " : " + myFileDigest);

		 return myFileDigest;
	}
	

	 /**
	  * SHA-256 of the string's bytes in the platform default charset, returned as 64 hex
	  * characters.
	  */
	 public String keyDigest(String strKey) throws Exception
	 {
		 String strDigestAlg = "SHA-256";
		 MessageDigest md = null; 
		 byte[] mdbytes = null;
		 String myKeyDigest = "";
		 
		 md = MessageDigest.getInstance(strDigestAlg);		 
		 md.update(strKey.getBytes());
		 
	     mdbytes = md.digest();
	    
	     myKeyDigest = byte2hex(mdbytes);

		return myKeyDigest; 
	 }

}
