/*
 * Holds one request's URL, optional form parameters, cookie and client flag, read by
 * HttpClientUtil.request.
 */
package com.kepler.jd.sdk.http;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class HttpRequestParams {

	private String url;
	private List<BasicNameValuePair> params ;
	private String cookie;
	boolean success;//为 true 时使用自定义的 Scheme 注册方式创建连接
	
	/**
	 * The list is created on the first addParam, so getParams stays null until then, and request
	 * treats null as no body and no query.
	 */
	private List<BasicNameValuePair> ensureParams(){
		if(params==null)
			params=new LinkedList<BasicNameValuePair>();
		return  params;
	}
	
	/**
	 * 
	 * @param url 请求URI
	 */
	public HttpRequestParams(String url) {
		super();
		this.url = url;
	}
	/**
	 * 添加参数
	 * @param name 参数名
	 * @param value 参数值
	 */
	public void addParam(String name, String value) {
		// LinkedList keeps insertion order and allows repeated names, so each pair is sent in the
		// order added.
		ensureParams().add(new BasicNameValuePair(name,value));
	}
	
	public List<BasicNameValuePair> getParams() {
		return params;
	}
	
	public String getCookie() {
		return cookie;
	}
	
	public String getUrl() {
		return url;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
}
