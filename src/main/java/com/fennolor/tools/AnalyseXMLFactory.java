/*
 * Returns a new SAX handler for a data type code; only the NIBP code is mapped, and any other
 * returns null.
 */
package com.fennolor.tools;

import com.fennolor.constant.BaseData;

import org.xml.sax.helpers.DefaultHandler;

/**
 * XML解析工厂
 * 
 * 
 */
public class AnalyseXMLFactory {

	public static DefaultHandler getXMLHandler(int type) {
		switch (type) {
		case BaseData.DATATYPE_NIBP:
			return new AnalyseXML2NIBP();
		default:
			return null;
		}
	}

}
