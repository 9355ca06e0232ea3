/*
 * Bean pairing a device mac with a time string, inheriting from Entity.
 */
package com.galdarix.internet.conditioner.app.bean;

public class ActiveInfo extends Entity {
	public String mac;
	public String time;

	public static void main(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String str = args[i];

		}

	}
}
