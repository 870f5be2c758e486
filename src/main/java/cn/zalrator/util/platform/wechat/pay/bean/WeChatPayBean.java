/*
 * Serializable holder for the pay credentials appid, api_key and mch_id, plus openid, timestamp
 * and attach, all kept as strings. Every setter except setAttach returns this, so calls can be
 * chained, as in new WeChatPayBean().setAppid(a).setMch_id(m). setAttach returns void, so it must
 * end a chain or stand alone.
 */
package cn.zalrator.util.platform.wechat.pay.bean;

import java.io.Serializable;

public class WeChatPayBean implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String appid;
	
	private String api_key;
	
	private String mch_id;
	
	private String openid;
	
	private String timestamp;
	
	private String attach;

	public String getAppid() {
		return appid;
	}

	public WeChatPayBean setAppid(String appid) {
		this.appid = appid;
		return this;
	}

	public String getApi_key() {
		return api_key;
	}

	public WeChatPayBean setApi_key(String api_key) {
		this.api_key = api_key;
		return this;
	}

	public String getMch_id() {
		return mch_id;
	}

	public WeChatPayBean setMch_id(String mch_id) {
		this.mch_id = mch_id;
		return this;
	}

	public WeChatPayBean(){
		
	}
	
	/**
	 * Sets only the three credential fields; openid, timestamp and attach stay null.
	 */
	public WeChatPayBean(String appid,String api_key,String mch_id){
		this.appid = appid;
		this.api_key = api_key;
		this.mch_id = mch_id;
	}

	public String getOpenid() {
		return openid;
	}

	public WeChatPayBean setOpenid(String openid) {
		this.openid = openid;
		return this;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public WeChatPayBean setTimestamp(String timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	public String getAttach() {
		return attach;
	}

	public void setAttach(String attach) {
		this.attach = attach;
	}
	
}
