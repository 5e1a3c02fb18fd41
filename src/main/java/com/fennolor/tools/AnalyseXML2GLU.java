/*
 * Parses a blood glucose XML message into a list of BaseData.GLU records with SAX callbacks.
 * startElement stores the current tag and opens a new record at each ITEM. characters creates the
 * list when TYPE holds GLU, and otherwise copies GLU and TIME text into the open record.
 * endElement appends the record and clears the tag. This state lives in the handler, so
 * getGLUPList creates a fresh one for each parse.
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
 * 血糖数据XML解析
 * 
 * 
 */
public class AnalyseXML2GLU extends DefaultHandler {

	/**
	 * 体征数据交互对象
	 * **/
	private List<BaseData.GLU> dataList;
	/**
	 * 保存标签名
	 */
	private String tagName = null;

	/**
	 * 血糖
	 */
	private BaseData.GLU glu;

	/**
	 * 无参构造
	 */
	public AnalyseXML2GLU() {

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

		// Each ITEM starts a new record and discards any unfinished one.
		if (tagName.equals("ITEM")) {
			glu = new BaseData.GLU();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Records that close before a matching TYPE has created the list are discarded.
		if (qName.trim().equals("ITEM") && glu != null & dataList != null) {
			dataList.add(glu);
			glu = null;
		}
		// An empty tag keeps text that appears between elements from reaching any field.
		this.tagName = "";
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		// The text is not trimmed, so TYPE must be exactly GLU with no surrounding whitespace.
		String t = new String(ch, start, length);
		if (tagName.equals("TYPE")) {
			if (t.equals("GLU")) {
				dataList = new ArrayList<BaseData.GLU>();
			}
		} else {
			if (glu != null) {
				if (tagName.equals("GLU")) {
					// GLU and TIME are stored as raw strings, with no numeric or date parsing.
					glu.GLU = t;
				} else if (tagName.equals("TIME")) {
					glu.TIME = t;
				}
			}
		}
	}

	public static List<BaseData.GLU> getGLUPList(String data) {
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
			AnalyseXML2GLU handler = new AnalyseXML2GLU();
			reader.setContentHandler(handler);

			InputSource is = new InputSource(new StringReader(data));
			// 解析XML报文
			reader.parse(is);
			// Each parse has its own list; without a matching TYPE it stays null.
			return handler.dataList;
		} catch (Exception ex) {
			// Parser errors and malformed input are printed and reported as null, the same value
			// returned when no TYPE matched.
			ex.printStackTrace();
			return null;
		}
	}

}
