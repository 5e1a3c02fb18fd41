/*
 * Sends POST requests to the server and returns its reply. Form posts URL-encode name/value pairs.
 * uploadFile and the backUps family build a multipart body from {field, filename, content} parts;
 * backUps sends the records as one XML part, plus the files in the folder of each ECG or SPO2_C
 * record. Requests go through open for the POST setup and through read for the reply, which
 * disconnects after reading.
 */
package com.fennolor.net;

import com.fennolor.CMIHealth.MainActivity;
import com.fennolor.constant.BaseData;
import com.fennolor.constant.ConstVal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 与服务器的HTTP交互：表单提交、文件上传、数据备份
 */
public class MyHttpClient {

	/**
	 * Written before each multipart part, and with a trailing "--" after the last one.
	 */
	private static final String BOUNDARY = "----CMIHealthFormBoundary";

	/**
	 * 以表单方式POST
	 * @return 服务器返回的内容
	 */
	public static String getRequestByPost(String url, List<NameValuePair> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (NameValuePair p : params) {
			// Pairs are joined as a=1&b=2, each name and value URL-encoded as UTF-8.
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(p.getValue(), "UTF-8"));
		}
		HttpURLConnection con = open(url, "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = con.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		// read throws IOException for any reply other than 200, so callers must handle it.
		return read(con);
	}

	/**
	 * 上传文件
	 * @return 服务器返回码 1:成功 0:失败
	 */
	public static int uploadFile(File file, String url) {
		List<Object[]> parts = new ArrayList<Object[]>();
		parts.add(new Object[]{"file", file.getName(), file});
		return upload(url, parts);
	}

	public static int backUpsNIBP(List<BaseData.NIBP> list) {
		return backUps(list, BaseData.DATATYPE_NIBP);
	}

	public static int backUpsTMP(List<BaseData.TMP> list) {
		return backUps(list, BaseData.DATATYPE_TEMP);
	}

	public static int backUpsGLU(List<BaseData.GLU> list) {
		return backUps(list, BaseData.DATATYPE_GLU);
	}

	public static int backUpsSPO2_S(List<BaseData.SPO2_S> list) {
		return backUps(list, BaseData.DATATYPE_SPO_S);
	}

	public static int backUpsSPO_C(List<BaseData.SPO2_C> list) {
		return backUps(list, BaseData.DATATYPE_SPO_C);
	}

	public static int backUpsECG(List<BaseData.ECG> list) {
		return backUps(list, BaseData.DATATYPE_ECG);
	}

	/**
	 * 数据转成XML上传，心电和血氧波形记录连同其目录下的文件（以记录目录为字段名）一起上传
	 */
	private static int backUps(List<? extends BaseData> list, int type) {
		String xml = BaseData.fBaseData2XML(list, type, MainActivity.getUsername());
		// If fBaseData2XML gives null, no request is sent.
		if (xml == null)
			return ConstVal.OPER_CODE_ERR;
		List<Object[]> parts = new ArrayList<Object[]>();
		parts.add(new Object[]{"file", BaseData.getTypeString(type) + ".xml", xml.getBytes()});
		for (BaseData data : list) {
			// Only ECG and SPO2_C records have a folder; the folder path itself becomes the field
			// name of each of its files.
			String dir = data instanceof BaseData.ECG ? ((BaseData.ECG) data).path
					: data instanceof BaseData.SPO2_C ? ((BaseData.SPO2_C) data).path : null;
			// listFiles gives null for a missing path or one that is not a folder, so such records
			// add no parts.
			File[] files = dir == null ? null : new File(dir).listFiles();
			if (files != null) {
				for (File f : files) {
					parts.add(new Object[]{dir, f.getName(), f});
				}
			}
		}
		return upload(ConstVal.serverBackUps, parts);
	}

	/**
	 * multipart/form-data上传，每部分为{字段名, 文件名, byte[]或File}
	 */
	private static int upload(String url, List<Object[]> parts) {
		try {
			HttpURLConnection con = open(url, "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = con.getOutputStream();
			for (Object[] part : parts) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + part[0]
						+ "\"; filename=\"" + part[1] + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
						.getBytes("UTF-8"));
				// File parts are streamed through copy; byte[] parts are written in one call.
				if (part[2] instanceof File) {
					InputStream in = new FileInputStream((File) part[2]);
					copy(in, out);
					in.close();
				} else {
					out.write((byte[]) part[2]);
				}
				out.write("\r\n".getBytes());
			}
			out.write(("--" + BOUNDARY + "--\r\n").getBytes());
			out.close();
			// The trimmed reply must be an integer code; any other text throws, and the catch
			// returns OPER_CODE_ERR.
			return Integer.valueOf(read(con).trim());
		} catch (Exception e) {
			e.printStackTrace();
			return ConstVal.OPER_CODE_ERR;
		}
	}

	private static HttpURLConnection open(String url, String contentType) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(ConstVal.TIMEOUT);
		con.setReadTimeout(ConstVal.TIMEOUT);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", contentType);
		return con;
	}

	/**
	 * @return 应答内容，应答码不是200时抛出IOException
	 */
	static String read(HttpURLConnection con) throws IOException {
		try {
			// getResponseCode completes the request, so the request body must be fully written
			// before read is called.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + con.getResponseCode() + " " + con.getURL());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = con.getInputStream();
			copy(in, out);
			in.close();
			return out.toString("UTF-8");
		} finally {
			// Runs on success and on an exception, so every caller's connection is released here.
			con.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		// Stops at the first read that returns 0 or -1.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
	}
}
