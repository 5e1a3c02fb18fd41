/*
 * Parses update XML into one SoftInfo with SAX. startElement clears the text buffer, characters
 * appends each chunk, and endElement copies the trimmed text into the field whose name matches the
 * tag. Tags that match no field are ignored. getRemoteSoftInfo uses a new handler on each call and
 * turns any failure into null.
 */
package com.fennolor.tools;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 软件更新信息XML(update.xml)解析，标签与SoftInfo的字段同名：
 * name, versionname, versionCode, packageName, downLoadPath, size, msg_zh, msg_EN
 */
public class AnalyseXML2SoftInfo extends DefaultHandler {

	private SoftInfo info = new SoftInfo();

	/**
	 * Collects the text across several characters calls, because SAX may split one element's text
	 * into chunks.
	 */
	private StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String t = text.toString().trim();
		if (qName.equals("name")) {
			info.name = t;
		} else if (qName.equals("versionname")) {
			info.versionname = t;
		} else if (qName.equals("versionCode")) {
			// Text that is not a number throws NumberFormatException, which getRemoteSoftInfo
			// catches and turns into null.
			info.versionCode = Integer.valueOf(t);
		} else if (qName.equals("packageName")) {
			info.packageName = t;
		} else if (qName.equals("downLoadPath")) {
			info.downLoadPath = t;
		} else if (qName.equals("size")) {
			info.size = Integer.valueOf(t);
		} else if (qName.equals("msg_zh")) {
			info.msg_zh = t;
		} else if (qName.equals("msg_EN")) {
			info.msg_EN = t;
		}
		// Cleared again so that an enclosing element keeps only the text that follows its
		// children.
		text.setLength(0);
	}

	/**
	 * @return 服务器上的软件信息，解析失败或没有版本名时返回null
	 */
	public static SoftInfo getRemoteSoftInfo(String data) {
		try {
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			// 禁止加载外部实体
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
			}
			AnalyseXML2SoftInfo handler = new AnalyseXML2SoftInfo();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(new StringReader(data)));
			// A document with no versionname counts as no update info.
			return handler.info.versionname == null ? null : handler.info;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
