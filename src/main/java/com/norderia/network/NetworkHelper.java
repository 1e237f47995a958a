/*
 * Singleton that makes blocking HTTP POST and GET calls with the Apache HTTP client and returns
 * either the response text or one of the NetworkErrors strings. dopost adds the uuid stored by
 * initNetworkHelper to the form map it is given. checkResult then separates those error strings
 * from real replies for an INetworkListener. The calls block, so Network runs them inside an
 * AsyncTask.
 */
package com.norderia.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class NetworkHelper {
	private static NetworkHelper network = null;
	/**
	 * Stays empty until initNetworkHelper runs.
	 */
	private String uuid = "";

	public static NetworkHelper sharedNetwork() {
		if (network == null) {
			network = new NetworkHelper();
		}
		return network;
	}

	public void initNetworkHelper(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Posts params as a UTF-8 form to the URL in method and returns the body text whatever the
	 * HTTP status, or an error string; a nonzero timeout sets both the connect and read timeouts
	 * in milliseconds.
	 */
	public String dopost(String method, Map<String, String> params, int timeout) {

		if (params != null) {
			// Writes into the caller's map, so the caller sees the uuid entry afterwards, and any
			// existing uuid key is overwritten.
			params.put("uuid", uuid);
		}
		HttpParams httpParams = new BasicHttpParams();
		if (timeout != 0) {
			HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
			HttpConnectionParams.setSoTimeout(httpParams, timeout);
		}
		DefaultHttpClient client = new DefaultHttpClient(httpParams);
		HttpPost httpPost = null;
		// An empty URL builds no request, and the call returns ERROR2.
		if (!"".equals(method)) {
			httpPost = new HttpPost(method);
		}
		String returnConnection = null;
		if (httpPost != null) {
			List<NameValuePair> params_list = new ArrayList<NameValuePair>();
			if (params != null) {
				Set<String> keys = params.keySet();
				Iterator<String> i = keys.iterator();
				while (i.hasNext()) {
					String key = i.next();
					params_list.add(new BasicNameValuePair(key, params.get(key)));
				}
			}
			try {
				UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(
						params_list, HTTP.UTF_8);
				httpPost.setEntity(p_entity);
				HttpResponse response = client.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				returnConnection = convertStreamToString(content);

			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				// SocketTimeoutException is a subclass of IOException, so it must be caught first
				// to report ERROR7 rather than ERROR4.
				returnConnection = NetworkErrors.ERROR7;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				returnConnection = NetworkErrors.ERROR3;
			} catch (IOException e) {
				e.printStackTrace();
				returnConnection = NetworkErrors.ERROR4;
			} finally {
				// Each call builds its own client, and this shuts it down whether the body was
				// read or the call failed.
				client.getConnectionManager().shutdown();
			}
		} else {
			returnConnection = NetworkErrors.ERROR2;
		}
		return returnConnection;
	}

	/**
	 * Appends params as a query string to method, sends a GET, and returns the body only on HTTP
	 * 200; a timeout of 0 keeps the client defaults.
	 */
	public String doGet(String method, Map<String, String> params, int timeout) {
		String sp = "";
		// Kept as the result when any exception other than a socket timeout ends the call.
		String returnConnection = NetworkErrors.ERROR5;
		try {
			if (params != null) {
				Set<String> keys = params.keySet();
				Iterator<String> it = keys.iterator();
				boolean isFirst = true;
				while (it.hasNext()) {
					String key = it.next();
					if (isFirst) {
						isFirst = false;
						// Keys and values go into the URL encoded, in the map's iteration order.
						sp += "?" + URLEncoder.encode(key, HTTP.UTF_8) + "=" + URLEncoder.encode(params.get(key), HTTP.UTF_8);
					} else {
						// For a map holding a=1 then b="x y", the loop yields ?a=1&b=x+y, since
						// URLEncoder turns a space into a plus.
						sp += "&" + URLEncoder.encode(key, HTTP.UTF_8) + "=" + URLEncoder.encode(params.get(key), HTTP.UTF_8);
					}
				}
			}
			HttpGet httpGet = new HttpGet(method + sp);
			HttpParams httpParams = new BasicHttpParams();
			if (timeout != 0) {
				HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
				HttpConnectionParams.setSoTimeout(httpParams, timeout);
			}
			DefaultHttpClient client = new DefaultHttpClient(httpParams);
			httpGet.setHeader("Connection", "Keep-Alive");
			HttpResponse response = client.execute(httpGet);
			// Any status other than 200 is thrown and printed below, so the caller receives
			// ERROR5.
			try {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					returnConnection = EntityUtils.toString(response.getEntity(),
							"UTF-8");
				} else {
					throw new Exception("HTTP " + response.getStatusLine().getStatusCode());
				}
			} finally {
				client.getConnectionManager().shutdown();
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			// Caught ahead of the general handler so that a timeout reports ERROR7 instead of
			// ERROR5.
			returnConnection = NetworkErrors.ERROR7;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnConnection;
	}

	/**
	 * Joins the lines with no separator, so line breaks in the body are dropped, and decodes bytes
	 * with the platform default charset; after a read error it returns the text read so far.
	 */
	public static String convertStreamToString(java.io.InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Compares the result exactly against each of the eight NetworkErrors strings, so a server
	 * reply whose body equals one of them also goes to onError.
	 */
	public void checkResult(String result, INetworkListener listener) {
		if (result == null) {
			// onError receives null here, so listeners must accept a null message.
			listener.onError(result);
		} else if (NetworkErrors.ERROR0.equals(result)) {
			listener.onError(result);
		} else if (NetworkErrors.ERROR1.equals(result)) {
			listener.onError(result);
		} else if (NetworkErrors.ERROR2.equals(result)) {
			listener.onError(result);
		} else if (NetworkErrors.ERROR3.equals(result)) {
			listener.onError(result);
		} else if (NetworkErrors.ERROR4.equals(result)) {
			listener.onError(result);
		} else if (NetworkErrors.ERROR5.equals(result)) {
			listener.onError(result);
		} else if (NetworkErrors.ERROR6.equals(result)) {
			listener.onError(result);
		} else if (NetworkErrors.ERROR7.equals(result)) {
			listener.onError(result);
		} else {
			listener.onComplete(result);
		}
	}

}
