package com.galdarix.internet.conditioner.app.bean;

/**
 * Reply to userauth/login. session goes into every later request; ip is the host of the server
 * link (port 56801) and is written into a unit's setup as its server.
 */
public class LoginResult extends Result {

	private String session;
	private String num;
	private String province;
	private String city;
	private String server;
	private String ip;
	private String port;
	private String url;
	private String name;
	private String familyId;

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFamilyId(String familyId) {
		this.familyId = familyId;
	}
}
