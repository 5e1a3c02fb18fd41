/*
 * Parses a blood oxygen file list from XML into BaseData.SPO2_C records with SAX callbacks.
 * startElement records the tag and opens a record at each ITEM. characters creates the list when
 * TYPE holds SPO, and fills only FILENAME, deriving TIME from the file name. endElement appends
 * the record and clears the tag. Because the list, record and tag name are handler fields,
 * getSPO_CList uses a new handler per parse.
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
 * 血氧数据XML解析
 * 
 * 
 */
public class AnalyseXML2SPO_C extends DefaultHandler {

	/**
	 * 体征数据交互对象
	 * **/
	private List<BaseData.SPO2_C> dataList;
	/**
	 * 保存标签名
	 */
	private String tagName = null;

	/**
	 * 血氧
	 */
	private BaseData.SPO2_C spo;

	/**
	 * 无参构造
	 */
	public AnalyseXML2SPO_C() {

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

		// Each ITEM starts a record, replacing an unclosed one.
		if (tagName.equals("ITEM")) {
			spo = new BaseData.SPO2_C();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// ITEMs closed before a matching TYPE are not kept.
		if (qName.trim().equals("ITEM") && spo != null & dataList != null) {
			dataList.add(spo);
			spo = null;
		}
		this.tagName = "";
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		String t = new String(ch, start, length);
		if (tagName.equals("TYPE")) {
			// The untrimmed text must be exactly SPO for the list to be created.
			if (t.equals("SPO")) {
				dataList = new ArrayList<BaseData.SPO2_C>();
			}
		} else {
			if (spo != null) {
				if (tagName.equals("FILENAME")) {
					spo.path = t;
					// 从文件名前缀(yyyyMMddHHmmss)提取时间
					int end = t.lastIndexOf("\\");
					String dir = t.substring(end + 1, t.length()).split("_")[0];
					// The part before the first underscore must have at least fourteen characters:
					// "98765432109876_a" gives "9876-54-32 10:98:76", while a shorter one throws
					// and the parse returns null.
					dir = dir.substring(0, 4) + "-" +dir.substring(4, 6) + "-"+dir.substring(6, 8) + " " + dir.substring(8, 10)+":"+dir.substring(10, 12)+":"+dir.substring(12, 14);
					spo.TIME= dir;
				}
				
			}
		}
	}

	public static List<BaseData.SPO2_C> getSPO_CList(String data) {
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
			AnalyseXML2SPO_C handler = new AnalyseXML2SPO_C();
			reader.setContentHandler(handler);

			InputSource is = new InputSource(new StringReader(data));
			// 解析XML报文
			reader.parse(is);
			// Each parse has its own list; without a matching TYPE it stays null.
			return handler.dataList;
		} catch (Exception ex) {
			// Failures are printed and turned into a null result.
			ex.printStackTrace();
			return null;
		}
	}

}
