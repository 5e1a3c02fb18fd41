/*
 * Parses a blood oxygen XML message into a list of BaseData.SPO2_S records with SAX callbacks.
 * startElement stores the tag and opens a record at each ITEM. characters creates the list when
 * TYPE holds SPO2_S, and otherwise sets SPO2, PR, PI or TIME on the open record. endElement
 * appends the record and clears the tag. This shared state belongs to one parse, so getSPO_SList
 * creates a new handler each time.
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
public class AnalyseXML2SPO_S extends DefaultHandler {

	/**
	 * 体征数据交互对象
	 * **/
	private List<BaseData.SPO2_S> dataList;
	/**
	 * 保存标签名
	 */
	private String tagName = null;

	/**
	 * 血氧
	 */
	private BaseData.SPO2_S spo;

	/**
	 * 无参构造
	 */
	public AnalyseXML2SPO_S() {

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

		// A new ITEM replaces any record not yet closed.
		if (tagName.equals("ITEM")) {
			spo = new BaseData.SPO2_S();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// A record is added only if the list already exists.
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
			// The text is compared untrimmed, so surrounding whitespace stops SPO2_S from
			// matching.
			if (t.equals("SPO2_S")) {
				dataList = new ArrayList<BaseData.SPO2_S>();
			}
		} else {
			if (spo != null) {
				if (tagName.equals("SPO2")) {
					// SPO2 and PR must be plain digits; other text throws NumberFormatException
					// and the whole parse yields null.
					spo.SPO2 = Integer.valueOf(t);
				} else if (tagName.equals("PR")) {
					spo.PR = Integer.valueOf(t);
				}else if(tagName.equals("PI")){
					// PI and TIME stay strings.
					spo.PI = t;
				}else if(tagName.equals("TIME")){
					spo.TIME = t;
				}
			}
		}
	}

	public static List<BaseData.SPO2_S> getSPO_SList(String data) {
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
			AnalyseXML2SPO_S handler = new AnalyseXML2SPO_S();
			reader.setContentHandler(handler);

			InputSource is = new InputSource(new StringReader(data));
			// 解析XML报文
			reader.parse(is);
			// Each parse has its own list; without a matching TYPE it stays null.
			return handler.dataList;
		} catch (Exception ex) {
			// Any exception is printed and returned as null.
			ex.printStackTrace();
			return null;
		}
	}

}
