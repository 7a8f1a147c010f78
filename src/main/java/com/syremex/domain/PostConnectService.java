/*
 * Sends HTTP POST requests to the URL set at construction and returns the server's reply as text.
 * responce posts the stored name-value pairs as a UTF-8 form through the Apache client.
 * uploadPicture and uploadSinglePhoto build a multipart body by hand around a local file, stream
 * it through HttpURLConnection, then parse the JSON reply and return its "url" field. The cookie
 * taken from Global at construction is sent by responce and uploadSinglePhoto. Each method catches
 * its exceptions and reports failure only through its return value: null, an empty string or
 * "error".
 */
package com.syremex.domain;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PostConnectService {
	private String httpUrl;
	private List<NameValuePair> params;
	/**
	 * Stays null when no Global is given, and then responce and uploadSinglePhoto add no cookie
	 * field.
	 */
	private String cookie = null;

	/**
	 * Leaves the URL and the parameters null; the three-argument constructor is the one that sets
	 * them.
	 */
	public PostConnectService() {

	}

	/**
	 * Keeps the caller's list object itself, so the cookie pair that responce adds is added to
	 * that same list.
	 */
	public PostConnectService(String httpUrl, List<NameValuePair> params,
			Global global) {
		this.httpUrl = httpUrl;
		this.params = params;

		if (global != null) {
			this.cookie = global.getCookie();
		}

	}

	/**
	 * Returns the reply body only for status 200. Any other status, or any exception while
	 * encoding, sending or reading, leaves the result null.
	 */
	public String responce() {
		String strResult = null;
		HttpPost httpRequest = new HttpPost(httpUrl);
		try {

			// The cookie travels as an ordinary form field named "cookie", not as an HTTP header.
			if (this.cookie != null) {
				this.params.add(new BasicNameValuePair("cookie", this.cookie));

			}
			// Encodes the pairs as application/x-www-form-urlencoded in UTF-8; for example, a=1
			// and b="x y" become a=1&b=x+y.
			HttpEntity httpentity = new UrlEncodedFormEntity(params, "UTF-8");
			httpRequest.setEntity(httpentity);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		return strResult;

	}
	
	/**
	 * The five text arguments become form fields named access_token, format, method, v and sig,
	 * followed by the file as field "upload". Returns the "url" of the JSON reply, or an empty
	 * string if opening the file, connecting, sending or parsing fails.
	 */
	public String uploadPicture(String apiKey,String accessToken,String format,String method,String uploadFile,String version,String signature){
		String url = "";
		HttpURLConnection con = null;
		FileInputStream stream = null;
		
		try {

			String lineEnd = "\r\n";
			String twoHyphens = "--";
			
			URL urlServer = new URL(this.httpUrl);

			con = (HttpURLConnection) urlServer
					.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);

			con.setUseCaches(false);

			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");

			// Each part starts with "--" plus this string. The body ends with "--", this string
			// and "--" again, which marks the last part.
			String boundary = "-----------------------------114975832116442893661388290519";
			con.setRequestProperty("Content-Type",
			"multipart/form-data; boundary=" + boundary);

			stream = new FileInputStream(uploadFile);
			// The file size is taken before the body is built because the fixed length must be set
			// before any byte is written.
			int streamLen = stream.available();

			// The text ends with the blank line after the file part's headers, so the file bytes
			// written next form that part's content. The filename header carries uploadFile
			// exactly as passed.
			String urlParameters = twoHyphens
					+ boundary
					+ lineEnd
					+ "Content-Disposition: form-data; name=\"access_token\""
					+ lineEnd 
					+ lineEnd 
					+ accessToken 
					+ lineEnd
					+ twoHyphens
					+ boundary 
					+ lineEnd
					+ "Content-Disposition: form-data; name=\"format\""
					+ lineEnd 
					+ lineEnd 
					+ format  
					+ lineEnd
					+ twoHyphens
					+ boundary 
					+ lineEnd
					+ "Content-Disposition: form-data; name=\"method\""
					+ lineEnd 
					+ lineEnd 
					+ method
					+ lineEnd
					+ twoHyphens
					+ boundary 
					+ lineEnd
					+ "Content-Disposition: form-data; name=\"v\""
					+ lineEnd 
					+ lineEnd 
					+ version
					+ lineEnd
					+ twoHyphens
					+ boundary 
					+ lineEnd
					+ "Content-Disposition: form-data; name=\"sig\""
					+ lineEnd 
					+ lineEnd 
					+ signature
					+ lineEnd
					+ twoHyphens
					+ boundary 
					+ lineEnd
					+ "Content-Disposition: form-data; name=\"upload\"; filename = \""
					+ uploadFile + "\"" + lineEnd
					+ "Content-Type: image/png;" + lineEnd 
					+ lineEnd;

			String urlParameters2 = lineEnd + twoHyphens + boundary
					+ twoHyphens + lineEnd;

			// writeBytes sends one byte per character, so character counts give the byte total.
			// For example, a 2000-byte file with 800 characters of headers and trailer declares
			// 2800.
			int conLen = urlParameters.length() + urlParameters2.length();

			// This must come before getOutputStream. The connection then expects exactly this many
			// bytes in the body.
			con.setFixedLengthStreamingMode(streamLen + conLen);

			DataOutputStream wr = new DataOutputStream(con.getOutputStream());

			wr.writeBytes(urlParameters);

			int read, bufsize;
			bufsize = 1024;
			byte[] buf = new byte[bufsize];
			while ((read = stream.read(buf)) != -1) {
				wr.write(buf, 0, read);
			}
			wr.writeBytes(urlParameters2);
			stream.close();

			wr.flush();

			// Lines of the reply are joined without their line breaks before the JSON is parsed.
			BufferedReader in = new BufferedReader(new InputStreamReader(
					con.getInputStream()));

			StringBuffer b = new StringBuffer();
			String strLine = null;
			while ((strLine = in.readLine()) != null) {
				b.append(strLine);
			}
			String strResponse = b.toString();

			strResponse = strResponse.trim();

			in.close();
			wr.close();

			JSONObject jsonObject = new JSONObject(strResponse);
			// getString throws when the reply has no "url" key, and the catch then leaves url
			// empty.
			url = jsonObject.getString("url");
			
		} catch (Exception e) {
			
		} finally {
			// The file and the connection are let go on every path, failures included.
			try { if (stream != null) stream.close(); } catch (IOException e) {}
			if (con != null) con.disconnect();
		}
			return url;
	}
	
	/**
	 * Uploads srcFile as field "file" under the name toFile, with user_id, pass_info_id and, when
	 * a cookie is held, original_cookie as text fields. Returns the reply's "url", or "error" on
	 * any failure.
	 */
	public String uploadSinglePhoto(int hostUserId,String passInfoId,String srcFile,String toFile) {
		String url = "error";
		
		String end = "\r\n";
		String multipartSymbol = "--";
		String boundary = "*****";
		HttpURLConnection conn = null;
		FileInputStream fileInputStream = null;
		try {
			URL connectURL = new URL(this.httpUrl);
			conn = (HttpURLConnection) connectURL.openConnection();
			
			fileInputStream = new FileInputStream(srcFile);
			int streamLen = fileInputStream.available();
			
			String postParameters = multipartSymbol  + boundary + end 
			+ "Content-Disposition: form-data; name=\"user_id\""+ end 
			+ end + hostUserId + end
			+ multipartSymbol + boundary + end
			+ "Content-Disposition: form-data; name=\"pass_info_id\""
			+ end + end + passInfoId + end;
			
			// This part is placed before the file part, so the file stays the last part ahead of
			// the closing boundary.
			if(this.cookie != null){
				postParameters += multipartSymbol + boundary + end;
				postParameters += "Content-Disposition: form-data; name=\"original_cookie\"" + end;
				postParameters += end + this.cookie + end;
			}
			
			postParameters += multipartSymbol + boundary + end
			+ "Content-Disposition: form-data; name=\"file\";" + "filename=\"" + toFile + "\""
			+ end + end;

			String postEnd = end + multipartSymbol + boundary + multipartSymbol
					+ end;

			int dataSize = postParameters.length() + postEnd.length();

			// Set before getOutputStream, with the character count standing for the byte count as
			// in uploadPicture.
			conn.setFixedLengthStreamingMode(streamLen + dataSize);

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
			DataOutputStream dataOutputStream = new DataOutputStream(conn.getOutputStream());
			dataOutputStream.writeBytes(postParameters);

			int bufferSize = 1024;
			byte[] streamArray = new byte[bufferSize];
			int read;
			while ((read = fileInputStream.read(streamArray)) != -1) {
				dataOutputStream.write(streamArray, 0, read);
			}
			dataOutputStream.writeBytes(postEnd);
			fileInputStream.close();

			dataOutputStream.flush();

			InputStream is = conn.getInputStream();

			StringBuffer b = new StringBuffer();
			int ch;
			// Each byte is cast to a char on its own, so the reply is read as single-byte text
			// before it is trimmed and parsed.
			while ((ch = is.read()) != -1) {
				b.append((char) ch);
			}
			String strResponse = b.toString();
			strResponse = strResponse.trim();
			is.close();
			dataOutputStream.close();

			JSONObject jsonObject = new JSONObject(strResponse);
			url = jsonObject.getString("url");

		} catch (Exception e) {
		} finally {
			try { if (fileInputStream != null) fileInputStream.close(); } catch (IOException e) {}
			if (conn != null) conn.disconnect();
		}
		return url;
	}
}
