/*
 * Lays out a list of rps items as an A4 PDF using PDFjet. writePDF creates the document, loads
 * three fonts from classpath streams, then draws the logo, footer, title, one bordered label/value
 * row per printable item, and two signature lines, starting new pages as needed. The helpers share
 * layout state through fields: currentFont, textsize, currentPage and page_height. Callers track y
 * as distance from the page bottom, and the helpers convert it with page_height minus y into
 * PDFjet's page coordinates. Measuring and drawing both wrap text with getParagraph. Font and size
 * must therefore be set before measureBlock, or the measured height won't match what drawBlock
 * draws.
 */
package com.Zenritro.RopulseDM;

import android.app.Activity;
import android.graphics.Paint;
import android.text.TextPaint;

import com.pdfjet.A4;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.Line;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.TextLine;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PDFJetRenderer 
{
	enum pageType
	{
		DIN_A4
	};
  
	float   marginleft = 0;
	float   marginright = 0;
	float   margintop = 0;
	float   marginbottom = 0;
	float   textsize = 10;
	float   page_width = 10;
	float   page_height = 10;
  
	double  linespacing_factor = 1.05;
	double  linear_corr        = 1;
	double  linear_corr_height = 1.2;
	int     padding_w          = 3;
	int     padding_h          = 3;
  
	PDF pdf;
	
	TextPaint mTextPaint 	  = new TextPaint();
	Font currentFont 		  = null;
	Font fontRegular 		  = null;
	Font fontBold 		  	  = null;
	Font fontBoldOblique 	  = null;
	
	Page currentPage 		  = null;
	
	Image footerImage 		  = null;
	Image logoImage 		  = null;
  
	List<String> getParagraph(String sContent, float iBoxWidth) 
	{
		// Padding comes off both sides, so a 100-point box with padding_w 3 leaves 94 for text.
		double      maxwidth = iBoxWidth - padding_w*2;
		List<String> lines = new ArrayList<String>();
		
		Font f = currentFont;
	
		// Each paragraph wraps greedily: a word starts a new line only when adding it would pass
		// maxwidth. A single word wider than the box still gets a line of its own.
		String[] paragraphs = sContent.split("\n");
		String[] words;
		String lineCumulator;
		
		for (int i = 0; i < paragraphs.length; i++) 
		{
			words = paragraphs[i].split(" ");
			lineCumulator = words[0];
		
			for (int w = 1; w < words.length; w++) {
				  if (f.stringWidth(f,lineCumulator + " " + words[w]) > maxwidth ) {
					  lines.add(lineCumulator);
					  lineCumulator = words[w];
				  } else {
					  lineCumulator = lineCumulator + " " +words[w];
				  }
			}	  
			lines.add(lineCumulator);
		}
		return lines;
	}
  
	int heightFromParagraph(List<String> paragraphSplit) 
	{  
	    // Example: three lines at textsize 10 and factor 1.05 give 31.5, truncated to 31, plus 6
	    // of padding, so 37.
	    double sep = (paragraphSplit.size()) * textsize * linespacing_factor;  
	    return  (int)sep + padding_h*2;
	}
	
	public int measureBlock(String sContent, float blockwidth) 
	{
		// A null text measures as zero height.
		if(sContent == null)
			return 0;
	
		return heightFromParagraph(getParagraph(sContent,blockwidth));
	}
	
	void addLine(float left, float top, float right, float bottom) 
	{  
		// Both y values are flipped against page_height.
		Line line = new Line(left, page_height - top , right , page_height - bottom );
		line.setWidth(1f);
		line.setColor(0);
  
		try {line.drawOn(currentPage);} catch (Exception e) {}
	}
  
	void addRectangle(float left, float top, float width, float height) 
	{  
	    addLine(left, top, left + width, top); 										// Top Line
	    addLine(left, top + height, left + width, top + height); 					// Lower Line
	    addLine(left, top, left, top + height); 									// Left Line
	    addLine(left + width, top, left + width, top + height); 					// Right Line
	}
  
	public void drawBlock(String sContent, float iBoxWidth, float iLeft, float iTop, boolean doBorder, float iBlockheightMeasured) 
	{
		TextLine t;
		
		List<String> lines = getParagraph(sContent, iBoxWidth);
		
		for (int i = 0; i < lines.size(); i++) 
		{
			t = new TextLine(currentFont, lines.get(i));
			t.setFontSize(textsize);
			// Each line steps down by textsize times the spacing factor. The padding and textsize
			// terms put the first baseline one text height plus padding below the block top.
			t.setLocation(iLeft + padding_w, page_height -(iTop-(int)(i*textsize * linespacing_factor)-padding_h-textsize));
	
			try {t.drawOn(currentPage);} catch (Exception e) {}
		}
		// The rectangle starts at iTop minus the measured height, its lower edge in bottom-up y,
		// and extends up by that height. It therefore needs the value from measureBlock.
		if(doBorder)
			addRectangle(iLeft, iTop-iBlockheightMeasured, iBoxWidth , iBlockheightMeasured);
	}  
  
	float resetY() 
	{  
		return page_height - margintop;
	}
	
	void addFooter(PDF pdf, Image img)
	{
		if(img != null)
		{
			// SCALE
			float targetHeight = (int)(marginbottom*0.5);
			// The footer image is scaled to half the bottom margin, keeping its aspect ratio. It
			// is aligned to the right margin, with its lower edge a quarter margin above the page
			// edge.
			float targetWidth = (targetHeight * img.getWidth() / img.getHeight());
			
			float targetY = page_height - (int)(marginbottom*0.25) - targetHeight;
			float targetX = page_width - (marginright) - targetWidth;
			
			img.setPosition(targetX, targetY);
			img.scaleBy(targetWidth / img.getWidth());
			
			try {img.drawOn(currentPage);} catch (Exception e) {}
		}
	}
	
	void initFont(int iType)
	{
		// Codes 0, 1 and 2 select regular, bold and bold-oblique; any other code leaves
		// currentFont unchanged.
		if (iType == 0)
			currentFont = fontRegular;
		else if (iType == 1)
			currentFont = fontBold;
		else if (iType == 2)
			currentFont = fontBoldOblique;
	}
  
	/**
	 * Returns false when the export failed, such as on a missing font or an unreadable logo file;
	 * the file at pdfPath is then not a valid PDF.
	 */
	public boolean writePDF(Activity act, String logoFile, InputStream inputStream, List<rps> values, String name, String pdfPath) 
	{	
		FileOutputStream out = null;  
	    float borderRight = 0;
	    float imageLogoHeight = 0;
	    float imageLogoWidth = 0; 
	    
		try
		{
			// 1. create new PDF document
			out = new FileOutputStream(pdfPath);
			pdf = new PDF(out);
  
			// 2. create footer image from the given stream
			footerImage = new Image(pdf, inputStream, 1);  
			
			// 3. create new fonts
			InputStream istr; 
			
			istr = new BufferedInputStream(getClass().getResourceAsStream("/assets/ttf/DejaVuLGCSans.ttf.stream"));
			fontRegular = new Font(pdf, istr,true);
	  
			istr = new BufferedInputStream(getClass().getResourceAsStream("/assets/ttf/DejaVuLGCSans-Bold.ttf.stream"));
			fontBold = new Font(pdf, istr,true);  
	  
			istr = new BufferedInputStream(getClass().getResourceAsStream("/assets/ttf/DejaVuLGCSans-Oblique.ttf.stream"));
			fontBoldOblique = new Font(pdf, istr,true);
			
			// 4. Create new page and set some values
			currentPage = new Page(pdf, A4.PORTRAIT);
			
			page_width  = A4.PORTRAIT[0];
			page_height = A4.PORTRAIT[1];
	  
			textsize = 10;
	  
			// All four margins derive from the page width, top and bottom included. The bottom one
			// is larger to hold the footer image.
			marginleft      = (int)(page_width  * 0.05);
			marginright     = (int)(page_width  * 0.05);
			margintop       = (int)(page_width  * 0.05);
			marginbottom    = (int)(page_width  * 0.07);
	  
			// 5. Create base element for painting
			mTextPaint = new TextPaint();
			mTextPaint.setTextAlign(Paint.Align.LEFT);
			mTextPaint.setTextSize(textsize);
			
			// Initial Font
			initFont(0);
			
			// startY is the current line's height above the page bottom. It only decreases until a
			// page break resets it.
			float startY = resetY();
			float startX = marginleft;
			
			borderRight = page_width - marginleft - marginright;
			
			// 6. Draw Logo if set
			if(logoFile != null)
			{
				InputStream istr2 = new BufferedInputStream(new FileInputStream(logoFile));
				logoImage = new Image(pdf, istr2, 1);
				
				// The logo is one fifth of the page height tall, with its width scaled to keep the
				// aspect ratio. Its top sits at the top margin, because page_height minus startY
				// equals margintop.
				imageLogoHeight =  page_height/5;
				imageLogoWidth = (imageLogoHeight * logoImage.getWidth() /  logoImage.getHeight());
				
				logoImage.setPosition(startX, page_height - startY);
				logoImage.scaleBy(imageLogoWidth / logoImage.getWidth());
				
				try {logoImage.drawOn(currentPage);} catch (Exception e) {}
				
				startY -= imageLogoHeight;
			}
			
			// 7. Print Footer into the page
			addFooter(pdf, footerImage);
			
			// 8. Move to the first line / drawable line (spacing uses the base text size)
			float baseTextsize = textsize;
			// The base size of 10 is kept because textsize changes for the title, headings and
			// rows.
			startY -= baseTextsize;
	  
			// 9. Print Title into the page
			initFont(2);
			textsize = 14;
	  
			// The title is measured and drawn at size 14 with font 2 across the full usable width.
			int ret = measureBlock(name, borderRight);
			drawBlock(name, borderRight, startX, startY,false, 0);        // Headline Name
	  
			// 10. Move startY to the next drawable line
			startY -= ret + baseTextsize;
  
			// 11. Draw rps-Values
			boolean    printable;
			float 	   label_width;
	  
			for (int i = 0; i < values.size(); i++) 
			{
				printable = false;
				ret = 0;
				label_width = 0;
				rps item = values.get(i);
								
				if (item.type == rpst.HIDDEN)
					continue;
				
				if (item.isHeading())
				{
					// A heading prints only if some following item before the next heading is
					// neither empty nor false; hidden items are included in that check.
					for (int b = i + 1; b < values.size() && !values.get(b).isHeading(); b++) 
						if (!values.get(b).isEmptyOrFalse()) 
							printable = true;
				}
				else
				{
					// A non-heading item prints only when it is neither empty nor false.
					printable = !item.isEmptyOrFalse();
				}
				
				// Print into the PDF if any field isn't empty in this group
				if (printable) 
				{
					if (item.isHeading())
					{
						ret         = 0;
						label_width = 0;
			
						textsize = 12;
			
						initFont(1);
						ret = measureBlock(item.name, borderRight);
						// A heading gets an extra gap of its own text size above it, subtracted
						// before the page-break check.
						startY -= textsize;
	
					} else {
						if (item.isBooleanType())
						{
							textsize = 10;
			          
							// Boolean rows give the label four fifths of the width and the yes/no
							// cell the remaining fifth.
							label_width = borderRight * 4 / 5;
			          
							initFont(0);
							ret = measureBlock(item.name, label_width);
							
						} else {
							if(item.hasDisplayString())
							{
								textsize = 10;
					
								// Text rows split the width one third label, two thirds value. ret
								// takes the taller of the two, so both bordered cells share one
								// height. Example at size 10: a 2-line label measures 27 and a
								// 4-line value measures 48, so ret is 48.
								label_width = borderRight / 3;
					
								initFont(0);
								ret = measureBlock(item.name, label_width);			// Headline
								if(measureBlock(item.getDisplayString(), borderRight - label_width) > ret)
									ret = measureBlock(item.getDisplayString(), borderRight - label_width);// Value
							} 
						}
					}
			  
					// A new page starts when the block's lower edge would fall below the bottom
					// margin, and each new page gets the footer again.
					if ((startY - ret) < marginbottom) 
					{
						currentPage = new Page(pdf, A4.PORTRAIT);
					  
						startY = resetY();
						addFooter(pdf, footerImage);
					}
		
					if (item.isHeading()) 
					{
						initFont(1);
						drawBlock(item.name,      borderRight, startX, startY, false, ret);
					} 
					else
					{
						if (item.isBooleanType()) 
						{
							initFont(0);
							drawBlock(item.name,   label_width, startX, startY, true, ret);
							drawBlock(item.getBoolean()? act.getString(R.string.yes): act.getString(R.string.no), borderRight - label_width, startX + label_width, startY, true, ret);
						} 
						else
						{
							if(item.hasDisplayString())
							{
								initFont(0);
								drawBlock(item.name,       label_width, startX, startY, true, ret);
								drawBlock(item.getDisplayString(), borderRight - label_width, startX + label_width, startY, true, ret);
							}
						}
					}
				}
				// ret stays 0 for skipped items and for items that draw nothing, so they take no
				// vertical space.
				startY -= ret;
			}
  
			// 12. Print signature
			initFont(0);
			textsize = 10;
      
			// 12.1 Constrains
			String sig_left = act.getString(R.string.signature_company)  + " " + act.getString(R.string.signature_addon);
			String sig_right = act.getString(R.string.signature_customer) + " " + act.getString(R.string.signature_addon);
      
			ret = measureBlock(sig_left, borderRight);
			// The signature needs the text height plus twelve text sizes of room, otherwise it
			// moves to a new page.
			if ((startY - ret - (textsize*12)) < marginbottom) 
			{
				currentPage = new Page(pdf, A4.PORTRAIT);
				startY = resetY();
        
				addFooter(pdf, footerImage);
			}
      
			startY -= (textsize*11);                            					// some space
			// The left line runs to 48% of the usable width. The right one starts at the middle
			// and ends at 98%, leaving a gap between the two.
			addLine(startX,                     startY, startX + 48 * (borderRight/100), startY);
      
			startX += borderRight/2;
			addLine(startX,                     startY, marginleft + 98 * (borderRight/100), startY);
			startX = marginleft;
      
			// The captions sit one text size below the lines, each under its own half.
			startY -= textsize;
			drawBlock(sig_left,       borderRight, startX, startY, false, 0);
			drawBlock(sig_right,      borderRight, startX + borderRight/2, startY, false, 0);
			
			// 13. close the doc.
			pdf.flush();
			out.close();
			return true;
	  
		} catch (Exception e) 
		{
			// The stream is closed on failure so the file handle is released.
			try {if (out != null) out.close();} catch (Exception e2) {}
			return false;
		}
	}
}
