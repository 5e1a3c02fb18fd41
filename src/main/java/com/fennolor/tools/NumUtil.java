package com.fennolor.tools;

import com.fennolor.CMIHealth.WellCome;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Spells numbers in English words for the speech read-out. Where the country is CN the speech
 * engine reads digits itself, so numbers are returned unchanged.
 */
public class NumUtil {
	private static final String[] ONES = { "zero", "one", "two", "three", "four", "five", "six",
			"seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen",
			"sixteen", "seventeen", "eighteen", "nineteen" };
	private static final String[] TENS = { "", "", "twenty", "thirty", "forty", "fifty", "sixty",
			"seventy", "eighty", "ninety" };

	/** The numbers in the text, in order, joined by single spaces ("" when none). */
	public static String getNumbers(String text) {
		StringBuilder sb = new StringBuilder();
		Matcher m = Pattern.compile("\\d+(\\.\\d+)?").matcher(text);
		while (m.find()) {
			sb.append(sb.length() > 0 ? " " : "").append(m.group());
		}
		return sb.toString();
	}

	public static String analyze(int number) {
		return analyze(String.valueOf(number));
	}

	/** A whole number in words; a decimal goes to analyzeFloat; other text is returned as it is. */
	public static String analyze(String number) {
		if (number.indexOf('.') >= 0) {
			return analyzeFloat(number);
		}
		if (WellCome.getSystemLanguage().equals("CN") || !number.matches("\\d{1,12}")) {
			return number;
		}
		return words(Long.parseLong(number));
	}

	/** A decimal number in words, its decimals read digit by digit: 36.5 is "thirty six point five". */
	public static String analyzeFloat(String number) {
		if (WellCome.getSystemLanguage().equals("CN") || !number.matches("\\d{1,12}(\\.\\d+)?")) {
			return number;
		}
		int p = number.indexOf('.');
		String ret = words(Long.parseLong(p < 0 ? number : number.substring(0, p)));
		if (p >= 0) {
			ret += " point";
			for (char c : number.substring(p + 1).toCharArray()) {
				ret += " " + ONES[c - '0'];
			}
		}
		return ret;
	}

	private static String words(long n) {
		if (n < 20) {
			return ONES[(int) n];
		}
		if (n < 100) {
			return TENS[(int) (n / 10)] + (n % 10 > 0 ? " " + ONES[(int) (n % 10)] : "");
		}
		if (n < 1000) {
			return ONES[(int) (n / 100)] + " hundred" + (n % 100 > 0 ? " " + words(n % 100) : "");
		}
		long[] scale = { 1000000000L, 1000000L, 1000L };
		String[] name = { " billion", " million", " thousand" };
		int i = n >= scale[0] ? 0 : n >= scale[1] ? 1 : 2;
		return words(n / scale[i]) + name[i] + (n % scale[i] > 0 ? " " + words(n % scale[i]) : "");
	}
}
