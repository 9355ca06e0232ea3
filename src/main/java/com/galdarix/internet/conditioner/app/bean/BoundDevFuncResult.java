/*
 * Result subclass that adds a single funcId string to the response.
 */
package com.galdarix.internet.conditioner.app.bean;

public class BoundDevFuncResult extends Result {
	public String funcId;
}
