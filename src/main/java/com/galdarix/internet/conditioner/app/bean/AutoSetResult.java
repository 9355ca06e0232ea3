/*
 * Result subclass carrying two string payloads, cloudStrs and sleepStrs, as public fields.
 */
package com.galdarix.internet.conditioner.app.bean;

public class AutoSetResult extends Result {
	public String cloudStrs;
	public String sleepStrs;
}
