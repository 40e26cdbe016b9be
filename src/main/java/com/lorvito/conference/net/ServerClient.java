/*
 * Sends blocking HTTP requests with HttpURLConnection and returns the reply body as a UTF-8
 * string. Every url first passes through dealUrl, so one system property redirects all requests,
 * ImageLoader's downloads included. excuteHttpUrl opens the connection, sets both timeouts, writes
 * a form or multipart body for POST, reads the reply stream whatever the status and disconnects in
 * finally. Android forbids network calls on the main thread, so callers such as MapMainActivity
 * run it on a worker thread.
 */
package com.lorvito.conference.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * 访问服务器类。
 * The system property conference.server (for example "http://127.0.0.1:41234") sends every call
 * to that scheme://host:port, keeping path and query; unset, each URL is used as written.
 */
public class ServerClient {
	/**
	 * In milliseconds, used both for connecting and for each read.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * 替换服务器地址: the URL with its scheme, host and port taken from conference.server.
	 */
	public static String dealUrl(String url) throws IOException {
		String server = System.getProperty("conference.server");
		if (server == null || server.length() == 0)
			return url;
		return server + new URL(url).getFile();
	}

	/**
	 * method is "get" or "post" in any case. POST sends params form-encoded in UTF-8, or as
	 * multipart with the file under fileField when a file is given. Returns the reply body;
	 * a connect or read timeout throws TimeoutException.
	 */
	public static String excuteHttpUrl(String method, String url, Map<String, String> params,
			String fileField, File file) throws IOException, TimeoutException {
		HttpURLConnection conn = (HttpURLConnection) new URL(dealUrl(url)).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			// Any other method, null included, leaves the connection's default GET, and params and
			// file are then not sent.
			if ("post".equalsIgnoreCase(method)) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				if (file != null) {
					String boundary = "----conference" + System.currentTimeMillis();
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					OutputStream out = conn.getOutputStream();
					if (params != null) {
						// Values go into the parts as raw UTF-8 text; only the urlencoded form
						// below escapes them.
						for (Map.Entry<String, String> param : params.entrySet())
							out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
									+ "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
					}
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
							+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					FileInputStream in = new FileInputStream(file);
					copy(in, out);
					in.close();
					out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
					out.close();
				} else {
					// Pairs follow the map's iteration order, so {a: x y, b: &} gives a=x+y&b=%26.
					StringBuffer body = new StringBuffer();
					if (params != null) {
						for (Map.Entry<String, String> param : params.entrySet()) {
							if (body.length() > 0)
								body.append('&');
							body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
									.append(URLEncoder.encode(param.getValue(), "UTF-8"));
						}
					}
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
				}
			}
			// 错误状态的回复也返回其内容
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			copy(in, reply);
			in.close();
			// Decoded as UTF-8 whatever charset the reply declares.
			return reply.toString("UTF-8");
		} catch (SocketTimeoutException e) {
			// The message holds the url as passed in, before dealUrl rewrote it.
			throw new TimeoutException(url);
		} finally {
			conn.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1)
			out.write(buffer, 0, len);
	}
}
