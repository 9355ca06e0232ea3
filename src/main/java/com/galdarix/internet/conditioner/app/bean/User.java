package com.galdarix.internet.conditioner.app.bean;

/**
 * An account: login name (the XML element user), password, phone token and the profile values the
 * server keeps. Unset values stay null.
 */
public class User extends Entity {

	private String user;
	private String pass;
	private String token;
	private String usertype;
	private String email;
	private String mobile;
	private String masteruser;
	private String checkmessage;
	private String nickname;

	public String getUserName() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUsertype() {
		return usertype;
	}

	public void setUsertype(String usertype) {
		this.usertype = usertype;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getMasteruser() {
		return masteruser;
	}

	public void setMasteruser(String masteruser) {
		this.masteruser = masteruser;
	}

	public String getCheckmessage() {
		return checkmessage;
	}

	public void setCheckmessage(String checkmessage) {
		this.checkmessage = checkmessage;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
}
