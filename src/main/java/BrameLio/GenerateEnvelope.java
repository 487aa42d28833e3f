/*
 * Writes a PDF envelope that starts with a centred description. Labelled lines follow, framed by
 * <START> and <END>: the attached bid document, document hash, signer details, key hash and one
 * line per encrypted key. Markers and labels use the invisible render mode, so they stay in the
 * extracted text without being drawn, and getKeyDetails searches that text. Returns "OK" once the
 * document closes; any failure throws instead.
 */
package BrameLio;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class GenerateEnvelope {

	//GENERATING PDF ENVELOPE WITH GIVEN DATA
	public String generateEnvelopePdf(String sDispFileName, String sEncFile, String sAttachFile, 
			String sEnvDesc, String sSignDet, LinkedHashMap<String, String> lhmSymKeys, 
			String sDocHash, String sSymKeyHash) throws Exception
	{
		String sRet = "";
		Document document = null;
		PdfWriter writer = null;
		Paragraph p = null;
		Chunk chnk = null;
		Font redFont = null, myFont = null;
		String sTemp = "";
		Iterator itr = null;
		Chunk chnkMultiLine = null;
		
		try
		{
			// One invisible "~" chunk is reused to begin each labelled line.
			chnkMultiLine = new Chunk("~");
			chnkMultiLine.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_INVISIBLE, 0.3F, BaseColor.WHITE);//SETTING INVISIBLE TEXT
			
			document = new Document();
			// The writer owns this output stream, which closes along with the document.
			writer = PdfWriter.getInstance(document, new FileOutputStream(sEncFile));

			redFont = FontFactory.getFont(FontFactory.TIMES_ROMAN, 9, Font.BOLD, BaseColor.BLUE);
			myFont = FontFactory.getFont(FontFactory.TIMES_ROMAN, 7,BaseColor.BLACK);

			document.open();
			document.newPage();

			p = new Paragraph(sEnvDesc, redFont);
			p.setAlignment(Element.ALIGN_CENTER);
			document.add(p);
		
			p = new Paragraph("", myFont);
			chnk = new Chunk("<START>");
			chnk.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_INVISIBLE, 0.3F, BaseColor.WHITE);//SETTING INVISIBLE TEXT
			p.add(chnk);
			document.add(p);	
		
			p = new Paragraph("", myFont);
			p.add(chnkMultiLine);
			chnk = new Chunk("BIDDOC: ");
			p.add(chnk);
			// The attachment icon sits inline right after the BIDDOC label.
			p.add(attachDocToPDF(writer, sAttachFile, sDispFileName));
			document.add(p);
		
			p = new Paragraph("", myFont);
			p.add(chnkMultiLine);		
			chnk = new Chunk("DOCHSH:");
			chnk.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_INVISIBLE, 0.3F, BaseColor.WHITE);//SETTING INVISIBLE TEXT
			p.add(chnk);
			chnk = new Chunk(sDocHash);
			p.add(chnk);
			document.add(p);
		
			p = new Paragraph("", myFont);
			p.add(chnkMultiLine);
			chnk = new Chunk("CRTDET:");
			chnk.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_INVISIBLE, 0.3F, BaseColor.WHITE);//SETTING INVISIBLE TEXT
			p.add(chnk);
			chnk = new Chunk(sSignDet);
			p.add(chnk);
			document.add(p);
		
			p = new Paragraph("", myFont);
			p.add(chnkMultiLine);			
			chnk = new Chunk("KEYHSH:");
			chnk.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_INVISIBLE, 0.3F, BaseColor.WHITE);//SETTING INVISIBLE TEXT
			p.add(chnk);
			chnk = new Chunk(sSymKeyHash);
			p.add(chnk);
			document.add(p);
		
			p = new Paragraph(" ", myFont);
			document.add(p);
			
			// LinkedHashMap keeps insertion order, so key lines appear in the order the map was
			// filled, each labelled KEY plus its map key.
			itr = lhmSymKeys.keySet().iterator();
			while(itr.hasNext())
			{
				sTemp =  (String) itr.next();
				p = new Paragraph("", myFont);
				p.add(chnkMultiLine);				
				chnk = new Chunk("KEY" + sTemp + ":");
				chnk.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_INVISIBLE, 0.3F, BaseColor.WHITE);//SETTING INVISIBLE TEXT
				p.add(chnk);
				chnk = new Chunk(lhmSymKeys.get(sTemp));
				p.add(chnk);
				document.add(p);
			}			
			p = new Paragraph("", myFont);
			chnk = new Chunk("<END>");
			chnk.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_INVISIBLE, 0.3F, BaseColor.WHITE);//SETTING INVISIBLE TEXT
			p.add(chnk);
			document.add(p);	
			
			p = new Paragraph("*****", redFont);
			p.setAlignment(Element.ALIGN_CENTER);
			document.add(p);
			
			
			// Closing inside try writes the file before "OK" is set; the finally block only closes
			// a document left open by an exception.
			document.close();
			
			sRet = "OK";
		}
		finally
		{
			if(document != null && document.isOpen())
				document.close();
		}	
		return sRet;
	}

	//ATTACHING THE ACTUAL DOCUMENT TO PDF BEING CREATED AS ATTACHMENT	
	private Chunk attachDocToPDF(PdfWriter writer, String sFile, String sDispFileName) throws IOException, DocumentException 
	{
		PdfAnnotation annot = null;
		Chunk chunk = null;
	
		// With a null rectangle and null file bytes, the file is read from the path sFile and
		// shown under sDispFileName.
		annot = PdfAnnotation.createFileAttachment(writer, null, "Double click to view the document", null, sFile, sDispFileName);
		// Four non-breaking spaces give the annotation a visible, clickable width.
		chunk = new Chunk("\u00a0\u00a0\u00a0\u00a0");
		chunk.setAnnotation(annot);
		return chunk;
	}

}
