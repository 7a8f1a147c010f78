/*
 * Each responce call makes one blocking HTTP GET to the URL given at construction. It attaches the
 * cookie read from Global and returns the body text or null.
 */
package com.syremex.domain;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

//用于处理HTTP协议
public class GetConnectService {
	
	private String httpUrl = null;
	private String cookie = null;
	
	public GetConnectService(String url, Global app){
		httpUrl = url;
		// The cookie is read once here, so a cookie set in Global later is not seen by this
		// instance.
		cookie = app.getCookie();
	}
	
	public String responce(){
		String result = null;
		HttpEntity entity = null;
		HttpResponse httpResponse = null;
    	//Http get 请求方式
    	HttpGet httpRequest = new HttpGet(httpUrl);
        
		try{
	        //发出请求的操作
	        HttpClient httpclient = new DefaultHttpClient();
	        if(cookie != null){
	        	// The header is named "cookie" and carries "cookie=" followed by the URL-encoded
	        	// value. Global's default empty string passes the null check and sends just
	        	// "cookie=".
	        	httpRequest.setHeader("cookie", "cookie=" + URLEncoder.encode(cookie, "UTF-8"));
	        }
	        // Any status other than 200 leaves result null, and so does any exception, so callers
	        // cannot tell a failed request from a non-OK reply.
	        httpResponse = httpclient.execute(httpRequest);
	      //请求成功
	        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
	        {
	            //显示执行结果
	        	entity = httpResponse.getEntity();
	            result = EntityUtils.toString(entity);
	        }
		}catch (ClientProtocolException e) {
            //连接不成功
			result = null;
        }catch (IOException e) {
            //显示异常信息
            result = null;
        }catch (Exception e) {
            //显示异常信息
            result = null;
        }
		return result;
	}
}
