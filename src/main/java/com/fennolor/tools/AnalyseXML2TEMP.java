/*
 * Parses a body temperature XML message into a list of BaseData.TMP records with SAX callbacks.
 * startElement stores the current tag and opens a record at each ITEM. characters creates the list
 * when TYPE holds TMP, and otherwise copies TMP1, TMP2 or TIME text into the open record.
 * endElement appends the record and resets the tag. The state is kept in the handler, so
 * getTEMPPList creates a new handler per parse.
 */
package com.fennolor.tools;

import com.fennolor.constant.BaseData;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 体温数据XML解析
 * 
 * 
 */
public class AnalyseXML2TEMP extends DefaultHandler {

	/**
	 * 体征数据交互对象
	 * **/
	private List<BaseData.TMP> dataList;
	/**
	 * 保存标签名
	 */
	private String tagName = null;

	/**
	 * 体温
	 */
	private BaseData.TMP temp;

	/**
	 * 无参构造
	 */
	public AnalyseXML2TEMP() {

	}


	@Override
	public void startDocument() throws SAXException {

	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		this.tagName = qName.trim();

		// Each ITEM replaces any unfinished record with a new one.
		if (tagName.equals("ITEM")) {
			temp = new BaseData.TMP();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Records that close before the list is created are discarded.
		if (qName.trim().equals("ITEM") && temp != null & dataList != null) {
			dataList.add(temp);
			temp = null;
		}
		this.tagName = "";
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		// The text is not trimmed, so TYPE must read exactly TMP.
		String t = new String(ch, start, length);
		if (tagName.equals("TYPE")) {
			if (t.equals("TMP")) {
				dataList = new ArrayList<BaseData.TMP>();
			}
		} else {
			if (temp != null) {
				if (tagName.equals("TMP1")) {
					// Both temperatures and TIME are stored as raw strings, so no number parsing
					// can fail here.
					temp.TMP1 = t;
				} else if (tagName.equals("TMP2")) {
					temp.TMP2 = t;
				}else if(tagName.equals("TIME")){
					temp.TIME = t;
				}
			}
		}
	}

	public static List<BaseData.TMP> getTEMPPList(String data) {
		try {
			// 创建一个SAXParserFactory对象
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// 创建SAXParser对象
			SAXParser p = factory.newSAXParser();
			// 创建解析XML Reader
			XMLReader reader = p.getXMLReader();
			// 禁止加载外部实体
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
				// 解析器不支持时沿用默认设置
			}
			// 设置自定义XML DefaultHandler
			AnalyseXML2TEMP handler = new AnalyseXML2TEMP();
			reader.setContentHandler(handler);

			InputSource is = new InputSource(new StringReader(data));
			// 解析XML报文
			reader.parse(is);
			// Each parse has its own list; without a matching TYPE it stays null.
			return handler.dataList;
		} catch (Exception ex) {
			// Malformed XML and setup errors are printed and reported as null.
			ex.printStackTrace();
			return null;
		}
	}

}
