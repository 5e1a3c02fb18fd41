/*
 * Holds the fields every health measurement record shares, plus static helpers that reshape,
 * shift, compare and round timestamp and number values and that export a list of records as one
 * XML document. Each nested record type extends this class and writes itself as one ITEM element
 * through toXMLString. fBaseData2XML opens the document, picks the record class from a type code
 * and appends each record's ITEM in list order. The time helpers expect a date and a time
 * separated by one space; underscores in the time part become colons.
 */
package com.fennolor.constant;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 
 * @Description:数据抽象类
 */
public class BaseData {
	/**
	 * Type codes 0 to 5 choose the tag text in getTypeString and the record class that
	 * fBaseData2XML casts to; no code here maps to WEIGHT.
	 */
	public static final int DATATYPE_NIBP = 0;
	public static final int DATATYPE_TEMP = 1;
	public static final int DATATYPE_GLU = 2;
	public static final int DATATYPE_SPO_S = 3;
	public static final int DATATYPE_SPO_C = 4;
	public static final int DATATYPE_ECG = 5;

	public int id;// 数据库ID
	/**
	 * Each toXMLString calls TIME.replace, so TIME must be set before a record is exported, or a
	 * NullPointerException follows.
	 */
	public String TIME;// 时间
	/**
	 * SPO2_C and ECG declare their own from field that hides this one, and their toXMLString and
	 * toString read the subclass field.
	 */
	public String from;

	/**
	 * 从系统时间字符串中截取时间，如"2016-07-28 09_10_10"，返回"09:10:10"
	 * 
	 * @param _time
	 * @return
	 */
	public static String getTime_t(String _time) {
		String time = null;
		if (_time != null && !_time.equals("")) {
			// A result needs exactly two parts after splitting on a single space; text with no
			// space or with two spaces gives null.
			String[] t = _time.split(" ");
			if (t.length == 2) {
				time = t[1].replace("_", ":");
			}
		}
		return time;
	}

	/**
	 * 从系统时间字符串中截取日期，如"2016-07-28 09_10_10"，返回"2016/07/28"
	 * 
	 * @param _time
	 * @return
	 */
	public static String getTime_d(String _time) {
		String time = null;
		if (_time != null && !_time.equals("")) {
			String[] t = _time.split(" ");
			if (t.length == 2) {
				// Only hyphens are replaced, so a date part that already uses slashes comes back
				// unchanged.
				time = t[0].replace("-", "/");
			}
		}
		return time;
	}

	/**
	 * 转换"2016-07-28 09_10_10"为"2016/07/28 09:10:10"
	 * 
	 * @param _time
	 *            "2016-07-28 09_10_10"
	 * @return "2016/07/28 09:10:10"
	 */
	public static String getTime(String _time) {
		String time = null;
		if (_time != null && !_time.equals("")) {
			// If either half gives null, string concatenation writes the word null, so "20160728"
			// becomes "null null" instead of null.
			time = getTime_d(_time) + " " + getTime_t(_time);
		}
		return time;
	}

	/**
	 * 获取年月日时分秒int值
	 * 
	 * @param dis
	 *            储存数组
	 * @param _time
	 *            "2016-07-28 09_10_10"
	 */
	public static void getTime(int[] dis, String _time) {
		// 2016-08-01 16_38_56
		if (_time != null && !_time.equals("")) {
			// 获取年月日
			String time = getTime_d(_time);
			// dis needs at least six slots, filled year, month, day, hour, minute, second. Input
			// without the single space makes a helper return null and split throw
			// NullPointerException; a non-numeric part throws NumberFormatException; null or empty
			// input leaves dis untouched.
			dis[0] = Integer.valueOf(time.split("/")[0]);
			dis[1] = Integer.valueOf(time.split("/")[1]);
			dis[2] = Integer.valueOf(time.split("/")[2]);

			// 获取时分秒
			time = getTime_t(_time);
			dis[3] = Integer.valueOf(time.split(":")[0]);
			dis[4] = Integer.valueOf(time.split(":")[1]);
			dis[5] = Integer.valueOf(time.split(":")[2]);
		}
	}

	/**
	 * 获取当前系统时间，格式为：yyyy-MM-dd HH:mm:ss
	 * 
	 * @return
	 */
	public static String getTime() {
		// The result uses colons, and getTime_t still works on it because replacing underscores
		// changes nothing.
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);
		return str;
	}

	/**
	 * 时间相加
	 * 
	 * @param srcTime
	 * @param index
	 * @return
	 */
	public static String addTime(String srcTime, int index) {
		// The parse pattern needs colons, so a time written with underscores throws ParseException
		// and the method returns null. Calendar.add carries into larger fields: "2016-07-28
		// 23:59:50" with index 15 gives "2016-07-29 00:00:05"; a negative index goes back in time.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date1 = format.parse(srcTime);
			Calendar calen = Calendar.getInstance();
			calen.setTime(date1);
			calen.add(Calendar.SECOND, index);
			Date c = calen.getTime();
			return format.format(c);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 时间相减
	 * 
	 * @param srcTime
	 * @param index
	 * @return
	 */
	public static String minusTime(String srcTime, int index) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date1 = format.parse(srcTime);
			Calendar calen = Calendar.getInstance();
			calen.setTime(date1);
			// The default Calendar is lenient, so a second below zero rolls back into the minutes
			// when getTime is called: "2016-07-28 09:10:10" minus 15 sets second to -5 and gives
			// "09:09:55". A parse failure returns an empty string here, not null as in addTime.
			calen.set(Calendar.SECOND, (calen.get(Calendar.SECOND) - index));
			Date c = calen.getTime();
			return format.format(c);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 时间比较
	 * 
	 * @param time1
	 * @param time2
	 * @return 大于返回1 小于返回-1 等于返回0
	 */
	public static int sortTime(String time1, String time2) {
		// Removing separators turns the timestamp into one number whose digits run from year to
		// second, e.g. "2016-07-28 09_10_10" becomes 20160728091010. Because every field has a
		// fixed width, ordering these numbers orders the times, and colon or underscore forms
		// compare alike. Null input throws NullPointerException; any other character, such as a
		// slash, throws NumberFormatException.
		long t1 = Long.valueOf(time1.replace("-", "").replace(":", "")
				.replace(" ", "").replace("_", ""));
		long t2 = Long.valueOf(time2.replace("-", "").replace(":", "")
				.replace(" ", "").replace("_", ""));
		if (t1 > t2)
			return 1;
		else if (t1 < t2)
			return -1;
		else
			return 0;
	}

	/**
	 * 日期比较（格式yyyy-MM-dd）
	 * 
	 * @param DATE1
	 * @param DATE2
	 * @return DATE1晚于DATE2返回1 早于返回-1 相同或解析失败返回0
	 */
	public static int compare_date(String DATE1, String DATE2) {

		// DateFormat.parse reads only from the start of the string, so text after the date is
		// ignored. A parse failure prints the stack trace and returns 0, which a caller cannot
		// tell apart from equal dates.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date dt1 = df.parse(DATE1);
			Date dt2 = df.parse(DATE2);
			if (dt1.getTime() > dt2.getTime()) {
				return 1;
			} else if (dt1.getTime() < dt2.getTime()) {
				return -1;
			} else {
				return 0;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return 0;
	}

	/**
	 * 获取类型字符
	 * 
	 * @param type
	 * @return
	 */
	public static String getTypeString(int type) {
		// An unknown type code returns an empty string.
		String s = "";
		switch (type) {
		case DATATYPE_NIBP:
			s = "NIBP";
			break;
		case DATATYPE_TEMP:
			s = "TMP";
			break;
		case DATATYPE_GLU:
			s = "GLU";
			break;
		case DATATYPE_SPO_S:
			s = "SPO2_S";
			break;
		case DATATYPE_SPO_C:
			s = "SPO2_C";
			break;
		case DATATYPE_ECG:
			s = "ECG";
			break;
		}
		return s;
	}

	/**
	 * Each nested record class implements this, and fBaseData2XML calls it after casting.
	 */
	private interface IBaseDataMethod {
		public String toXMLString();/** 转成XML */
	}

	/**
	 * These header parts are written at the top of every document fBaseData2XML builds, before and
	 * after the Root start tag.
	 */
	private static String xmlFileHead = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";
	private static String xmlFileVer = "<VERSION>1.0</VERSION>\n";
	private static String xmlFileSRC = "<SOURCE>Android</SOURCE>\n";

	/**
	 * 
	 * @Description:BaseData转成XML文件
	 * @param src
	 * @param type
	 * @param user
	 * @return String
	 */
	public static String fBaseData2XML(List<? extends BaseData> src, int type,
			String user) {
		String s = null;
		// A null or empty list returns null instead of a document.
		if (src != null && !src.isEmpty()) {
			StringBuffer data = new StringBuffer();
			data.append(xmlFileHead);
			data.append("<Root>\n");
			data.append(xmlFileVer);
			data.append(xmlFileSRC);
			data.append("<USER>" + user + "</USER>\n");
			// The elements of src must all belong to the class that matches type, or the cast
			// throws ClassCastException. Tags are written in the order USER, TYPE, content, then
			// one ITEM per record.
			if (type == DATATYPE_NIBP) {
				data.append("<TYPE>NIBP</TYPE>\n");
				data.append("<content>\n");
				for (int i = 0; i < src.size(); i++) {
					NIBP nibp = (NIBP) src.get(i);
					data.append(nibp.toXMLString());
				}
			} else if (type == DATATYPE_GLU) {
				data.append("<TYPE>GLU</TYPE>\n");
				data.append("<content>\n");
				for (int i = 0; i < src.size(); i++) {
					GLU glu = (GLU) src.get(i);
					data.append(glu.toXMLString());
				}
			} else if (type == DATATYPE_TEMP) {
				data.append("<TYPE>TMP</TYPE>\n");
				data.append("<content>\n");
				for (int i = 0; i < src.size(); i++) {
					TMP tmp = (TMP) src.get(i);
					data.append(tmp.toXMLString());
				}
			} else if (type == DATATYPE_SPO_S) {
				data.append("<TYPE>SPO2_S</TYPE>\n");
				data.append("<content>\n");
				for (int i = 0; i < src.size(); i++) {
					SPO2_S spo = (SPO2_S) src.get(i);
					data.append(spo.toXMLString());
				}
			} else if (type == DATATYPE_SPO_C) {
				data.append("<TYPE>SPO2_C</TYPE>\n");
				data.append("<content>\n");
				for (int i = 0; i < src.size(); i++) {
					SPO2_C spo = (SPO2_C) src.get(i);
					data.append(spo.toXMLString());
				}
			} else if (type == DATATYPE_ECG) {
				data.append("<TYPE>ECG</TYPE>\n");
				data.append("<content>\n");
				for (int i = 0; i < src.size(); i++) {
					ECG ecg = (ECG) src.get(i);
					data.append(ecg.toXMLString());
				}
			}
			// The content tag and then the Root tag close, in reverse order of opening.
			data.append("</content>\n");
			data.append("</Root>\n");
			s = data.toString();
		}

		return s;
	}

	/**
	 * 血压
	 */
	public static class NIBP extends BaseData implements IBaseDataMethod {
		/**
		 * Unset int fields export as 0.
		 */
		public int SYS;// 收缩压
		public int DIA;// 舒张压
		public int PR;// 心率
		public int RANK;// 水平

		// 转换成xml字符串
		@Override
		public String toXMLString() {
			StringBuffer data = new StringBuffer();
			data.append("<ITEM>\n");
			data.append("<SYS>" + SYS + "</SYS>\n");
			data.append("<DIA>" + DIA + "</DIA>\n");
			data.append("<PR>" + PR + "</PR>\n");
			data.append("<RANK>" + RANK + "</RANK>\n");
			// Underscores in the stored time become colons, so exported TIME values use colons.
			data.append("<TIME>" + TIME.replace("_", ":") + "</TIME>\n");
			data.append("</ITEM>\n");
			return data.toString();
		}

		@Override
		public String toString() {
			return "SYS=" + SYS + " DIA=" + DIA + " PR=" + PR;
		}
	}

	/**
	 * 体温
	 */
	public static class TMP extends BaseData implements IBaseDataMethod {
		/**
		 * Both temperatures default to "0.0", so an unset value exports as 0.0, not null.
		 */
		public String TMP1 = "0.0";// 温度
		public String TMP2 = "0.0";// 温度

		@Override
		public String toXMLString() {
			StringBuffer data = new StringBuffer();
			data.append("<ITEM>\n");
			data.append("<TMP1>" + TMP1 + "</TMP1>\n");
			data.append("<TMP2>" + TMP2 + "</TMP2>\n");
			data.append("<TIME>" + TIME.replace("_", ":") + "</TIME>\n");
			data.append("</ITEM>\n");
			return data.toString();
		}

		@Override
		public String toString() {
			return "TMP=" + TMP1;
		}
	}

	/**
	 * 血糖
	 */
	public static class GLU extends BaseData implements IBaseDataMethod {
		/**
		 * The field has the same name as its class; an unset value exports the word null.
		 */
		public String GLU;// 血糖

		@Override
		public String toXMLString() {
			StringBuffer data = new StringBuffer();
			data.append("<ITEM>\n");
			data.append("<GLU>" + GLU + "</GLU>\n");
			data.append("<TIME>" + TIME.replace("_", ":") + "</TIME>\n");
			data.append("</ITEM>\n");
			return data.toString();
		}

		@Override
		public String toString() {
			return "GLU=" + GLU;
		}
	}

	/**
	 * 体重
	 */
	public static class WEIGHT extends BaseData implements IBaseDataMethod {
		public String WEIGHT;// 体重
		public String BMI; // BMI

		@Override
		public String toXMLString() {
			StringBuffer data = new StringBuffer();
			data.append("<ITEM>\n");
			data.append("<WEIGHT>" + WEIGHT + "</WEIGHT>\n");
			data.append("<BMI>" + BMI + "</BMI>\n");
			data.append("<TIME>" + TIME.replace("_", ":") + "</TIME>\n");
			data.append("</ITEM>\n");
			return data.toString();
		}

		@Override
		public String toString() {
			return "WEIGHT=" + WEIGHT;
		}
	}

	/**
	 * 血氧连续波形
	 */
	public static class SPO2_C extends BaseData implements IBaseDataMethod {
		public String path;// 文件路径
		/**
		 * Hides BaseData.from, so code that sets the field through a BaseData reference changes a
		 * different field from the one exported here.
		 */
		public String from;// 所属用户（家人为用户名，自己为owner）

		@Override
		public String toXMLString() {
			StringBuffer data = new StringBuffer();
			data.append("<ITEM>\n");
			data.append("<path>" + path + "</path>\n");
			data.append("<from>" + from + "</from>\n");
			data.append("<TIME>" + TIME.replace("_", ":") + "</TIME>\n");
			data.append("</ITEM>\n");
			return data.toString();
		}

		@Override
		public String toString() {
			// BaseData does not override toString, so this gives Object's class name and hash
			// form.
			return super.toString();
		}
	}

	/**
	 * 血氧单拍
	 */
	public static class SPO2_S extends BaseData implements IBaseDataMethod {
		public int SPO2;// 血氧
		public int PR;// 心率
		public String PI;// 灌注指数

		@Override
		public String toXMLString() {
			StringBuffer data = new StringBuffer();
			data.append("<ITEM>\n");
			data.append("<SPO2>" + SPO2 + "</SPO2>\n");
			data.append("<PR>" + PR + "</PR>\n");
			data.append("<PI>" + PI + "</PI>\n");
			data.append("<TIME>" + TIME.replace("_", ":") + "</TIME>\n");
			data.append("</ITEM>\n");
			return data.toString();
		}

		@Override
		public String toString() {
			return "SPO2=" + SPO2 + " PR=" + PR + " PI=" + PI;
		}
	}

	/**
	 * 心电数据
	 */
	public static class ECG extends BaseData implements IBaseDataMethod {

		public int RANK;// 水平
		public String path;// 文件路径
		/**
		 * Hides BaseData.from, as in SPO2_C.
		 */
		public String from;// 所属用户（家人为用户名，自己为owner）

		@Override
		public String toXMLString() {
			StringBuffer data = new StringBuffer();
			data.append("<ITEM>\n");
			data.append("<RANK>" + RANK + "</RANK>\n");
			data.append("<path>" + path + "</path>\n");
			data.append("<from>" + from + "</from>\n");
			data.append("<TIME>" + TIME.replace("_", ":") + "</TIME>\n");
			data.append("</ITEM>\n");
			return data.toString();
		}

		@Override
		public String toString() {
			return "ECG [RANK=" + RANK + ", path=" + path + ", from=" + from
					+ "]";
		}
	}

	/**
	 * 
	 * @Description:把float保留一位小数 舍弃多余字符，用于数据库
	 * @param v
	 * @return float
	 */
	public static float getFloat(float v) {
		// Locale.US makes the decimal mark a dot, so Float.valueOf can read the text back. A
		// grouping size of 0 turns off thousands separators, which would make that parse fail.
		// FLOOR rounds toward negative infinity: 36.79 gives 36.7 and -1.25 gives -1.3.
		DecimalFormat formater = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		formater.setMaximumFractionDigits(1);
		formater.setGroupingSize(0);// 设置分组
		formater.setRoundingMode(RoundingMode.FLOOR);// 设置丢弃模式
		return Float.valueOf(formater.format(v));
	}

	/**
	 * 
	 * @Description:把float保留一位小数 四舍五入
	 * @param v
	 * @return float
	 */
	public static float getFloatHALF_UP(float v) {
		// HALF_UP rounds a half away from zero: 36.75, which a float holds exactly, gives 36.8,
		// while 36.74 gives 36.7.
		DecimalFormat formater = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		formater.setMaximumFractionDigits(1);
		formater.setGroupingSize(0);// 设置分组
		formater.setRoundingMode(RoundingMode.HALF_UP);// 设置四舍五入模式
		return Float.valueOf(formater.format(v));
	}
}
