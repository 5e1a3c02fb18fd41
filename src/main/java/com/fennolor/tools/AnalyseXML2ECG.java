/*
 * Parses an ECG XML message into a list of BaseData.ECG records with SAX callbacks. startElement
 * remembers the current tag and opens a new record at each ITEM. characters either creates the
 * result list, when TYPE holds ECG, or fills the open record. endElement appends the record and
 * clears the tag. The list, the open record and the tag name are shared instance state, so
 * getECGList builds a new handler for every parse.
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
 * 心电数据XML解析
 * 
 * 
 */
public class AnalyseXML2ECG extends DefaultHandler {

	/**
	 * 体征数据交互对象
	 * **/
	private List<BaseData.ECG> dataList;
	/**
	 * 保存标签名
	 */
	private String tagName = null;

	/**
	 * 体征数据
	 */
	private BaseData.ECG ecg;

	/**
	 * 无参构造
	 */
	public AnalyseXML2ECG() {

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
		// The tag is kept so that characters knows which field the text belongs to.
		this.tagName = qName.trim();

		// A new ITEM replaces any record that has not been closed, so only the latest open ITEM is
		// kept.
		if (tagName.equals("ITEM")) {
			ecg = new BaseData.ECG();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// A record is added only when the list already exists, so ITEMs that close before a TYPE
		// of ECG are dropped.
		if (qName.trim().equals("ITEM") && ecg != null & dataList != null) {
			dataList.add(ecg);
			ecg = null;
		}
		// Resetting to an empty string means text after a closing tag matches no field.
		this.tagName = "";
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		// The text is trimmed here, so whitespace around "ECG" or a value does not stop it from
		// matching.
		String t = new String(ch, start, length).trim();
		if (tagName.equals("TYPE")) {
			if (t.equals("ECG")) {
				dataList = new ArrayList<BaseData.ECG>();
			}
		} else {
			if (ecg != null) {
				if (tagName.equals("FILENAME")) {
					ecg.path = t;
					// 从文件名前缀(yyyyMMddHHmmss)提取时间
					int end = t.lastIndexOf("/");
					// lastIndexOf returns -1 when there is no slash, so the whole path is used;
					// the prefix is taken before the first underscore.
					String dir = t.substring(end + 1, t.length()).split("_")[0];
					// The prefix is read as fourteen digits, so "12345678901234" becomes
					// "1234-56-78 90:12:34"; a shorter prefix throws, and getECGList then returns
					// null.
					dir = dir.substring(0, 4) + "-" +dir.substring(4, 6) + "-"+dir.substring(6, 8) + " " + dir.substring(8, 10)+":"+dir.substring(10, 12)+":"+dir.substring(12, 14);
					ecg.TIME= dir;
				} else if (tagName.equals("FROM")) {
					ecg.from=t;
				}else if(tagName.equals("RANK")){
					// Non-numeric text throws NumberFormatException, which aborts the whole parse
					// with null.
					ecg.RANK = Integer.valueOf(t);
				}
			}
		}
	}

	public static List<BaseData.ECG> getECGList(String data) {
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
			AnalyseXML2ECG handler = new AnalyseXML2ECG();
			reader.setContentHandler(handler);

			InputSource is = new InputSource(new StringReader(data));
			// 解析XML报文
			reader.parse(is);
			// Each parse has its own list; without a matching TYPE it stays null.
			return handler.dataList;
		} catch (Exception ex) {
			// Any failure, including malformed XML, is printed and returned as null.
			ex.printStackTrace();
			return null;
		}
	}

}
