/*
 * Serializable holder for a user profile from a third-party login: a platform-specific unique id,
 * display fields and the platform's raw response map. It has no behavior beyond getters and
 * setters.
 */
package cn.zalrator.util.platform.base;

import java.io.Serializable;
import java.util.Map;

/**
 * 第三方平台登录的用户信息
 */
public class PlatfromUserInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 平台内的唯一标识，如微信openid
	 */
	private String uniqueId;

	private String nickName;

	private String headerImg;

	/**
	 * 1男 0其他
	 */
	private Integer sex;

	private String address;

	/**
	 * 平台返回的全部信息
	 */
	private Map<String, Object> asAll;

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getHeaderImg() {
		return headerImg;
	}

	public void setHeaderImg(String headerImg) {
		this.headerImg = headerImg;
	}

	public Integer getSex() {
		return sex;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Returns the stored map itself; its values must be Serializable for this bean to serialize.
	 */
	public Map<String, Object> getAsAll() {
		return asAll;
	}

	public void setAsAll(Map<String, Object> asAll) {
		this.asAll = asAll;
	}
}
