/*
 * Serializable pair of application id and secret for one app; a plain getter and setter bean that
 * performs no checks on either value.
 */
package cn.zalrator.util.platform.wechat.base;

import java.io.Serializable;

/**
 * 微信应用账号
 */
public class WeChatAccount implements Serializable {
	private static final long serialVersionUID = 1L;

	private String appid;

	private String appsecret;

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getAppsecret() {
		return appsecret;
	}

	public void setAppsecret(String appsecret) {
		this.appsecret = appsecret;
	}
}
