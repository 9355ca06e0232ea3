/*
 * Callbacks reporting whether a socket connection attempt succeeded or failed.
 */
package com.galdarix.internet.conditioner.app.service;

public interface SocketConnectionListener {
	
	public void connectSuccess();
	public void connectFail();
}
