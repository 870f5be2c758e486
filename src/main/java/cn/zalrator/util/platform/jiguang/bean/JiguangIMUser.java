/*
 * Serializable getter and setter bean for one IM account's profile, used as the element type of
 * JiguangQueryResult's user list. All fields are strings except the Integer sex, so birthday,
 * ctime and mtime are kept as unparsed text.
 */
package cn.zalrator.util.platform.jiguang.bean;

import java.io.Serializable;

/**
 * 极光IM用户，headerImg对应接口的avatar，sex对应接口的gender
 */
public class JiguangIMUser implements Serializable {
	/**
	 * Fixed at 1, so serialized instances stay readable after compatible changes such as added
	 * fields.
	 */
	private static final long serialVersionUID = 1L;

	private String username;

	private String nickname;

	private String birthday;

	private String signature;

	private String address;

	private String headerImg;

	private Integer sex;

	private String ctime;

	private String mtime;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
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

	public String getCtime() {
		return ctime;
	}

	public void setCtime(String ctime) {
		this.ctime = ctime;
	}

	public String getMtime() {
		return mtime;
	}

	public void setMtime(String mtime) {
		this.mtime = mtime;
	}
}
