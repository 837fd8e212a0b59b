/*
 * SAX handler that copies the text of known element names into one MWPSDKOutput per parsed
 * document. startDocument creates the output, startElement records the current local name,
 * characters routes the trimmed text to the matching setter, and endElement clears the name. The
 * caller reads the result through getMWPSDKOutput after parsing finishes.
 */
package com.peltarel.iap.helper;

import com.peltarel.iap.bean.MWPSDKOutput;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MWPSDKHandler extends DefaultHandler {

	private String name;
	private MWPSDKOutput output;
	
	public MWPSDKOutput getMWPSDKOutput() {
		return output;
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		// Surrounding whitespace is trimmed. Text inside elements with other names is ignored.
		String value = (new String(ch, start, length)).trim();
		if(name.equals("returnCode")){
			output.setReturnCode(value);
		}else if(name.equals("description")){
			output.setDescription(value);
		}else if(name.equals("isreg")){
			output.setIsReg(value);
		}else if(name.equals("sadesc")){
			output.setSaDesc(value);
		}else if(name.equals("txid")){
			output.setxId(value);
		}else if(name.equals("cspuid")){
			output.setuId(value);
		}else if(name.equals("approveCode")){
			output.setApprovedCode(value);
		}
	}

	public void startDocument() throws SAXException {
		super.startDocument();
		System.out.println("startDocument");
		// A fresh output per document means a reused handler does not mix values from earlier
		// parses.
		output = new MWPSDKOutput();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Uses localName, not qName, to choose the setter.
		name = localName;
	}

	/**
	 * Forgets the element, so the whitespace between elements sets no field.
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		name = "";
	}

}
