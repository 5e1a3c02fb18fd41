/*
 * Parses a blood pressure XML message into a list of BaseData.NIBP records with SAX callbacks.
 * startElement stores the tag name and opens a record at each ITEM. characters creates the list
 * when TYPE holds NIBP, and otherwise sets SYS, DIA, PR, RANK or TIME on the open record.
 * endElement appends the record and resets the tag. These fields are per-parse state, so
 * getNIBPList creates a new handler every time, and AnalyseXMLFactory also returns a new one.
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
 * 血压数据XML解析
 * 
 * 
 */
public class AnalyseXML2NIBP extends DefaultHandler {

	/**
	 * 体征数据交互对象
	 * **/
	private List<BaseData.NIBP> dataList;
	/**
	 * 保存标签名
	 */
	private String tagName = null;

	/**
	 * 血压
	 */
	private BaseData.NIBP nibp;

	/**
	 * 无参构造
	 */
	public AnalyseXML2NIBP() {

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

		// Opening an ITEM replaces any record that was still open.
		if (tagName.equals("ITEM")) {
			nibp = new BaseData.NIBP();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Only an ITEM close adds a record, and only once the list exists.
		if (qName.trim().equals("ITEM") && nibp != null & dataList != null) {
			dataList.add(nibp);
			nibp = null;
		}
		this.tagName = "";
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		// The raw text is not trimmed, so TYPE must be exactly NIBP.
		String t = new String(ch, start, length);
		if (tagName.equals("TYPE")) {
			if (t.equals("NIBP")) {
				dataList = new ArrayList<BaseData.NIBP>();
			}
		} else {
			if (nibp != null) {
				if (tagName.equals("SYS")) {
					// Integer.valueOf rejects whitespace and non-digits, so "120" parses while "
					// 120" throws; the exception ends the parse and getNIBPList returns null.
					nibp.SYS = Integer.valueOf(t);
				} else if (tagName.equals("DIA")) {
					nibp.DIA = Integer.valueOf(t);
				}else if(tagName.equals("PR")){
					nibp.PR = Integer.valueOf(t);
				}else if(tagName.equals("RANK")){
					nibp.RANK = Integer.valueOf(t);
				}else if(tagName.equals("TIME")){
					// TIME is copied as an unparsed string.
					nibp.TIME = t;
				}
			}
		}
	}

	public static List<BaseData.NIBP> getNIBPList(String data) {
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
			AnalyseXML2NIBP handler = new AnalyseXML2NIBP();
			reader.setContentHandler(handler);

			InputSource is = new InputSource(new StringReader(data));
			// 解析XML报文
			reader.parse(is);
			// Each parse has its own list; without a matching TYPE it stays null.
			return handler.dataList;
		} catch (Exception ex) {
			// Every exception, from parser setup to number parsing, is printed and mapped to null.
			ex.printStackTrace();
			return null;
		}
	}

}
