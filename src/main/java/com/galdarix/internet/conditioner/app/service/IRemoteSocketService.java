/*
 * Contract for a remote socket link: connect, disconnect, send session-and-MAC keep-alives, and
 * expose the socket.
 */
package com.galdarix.internet.conditioner.app.service;

import java.net.Socket;

public interface IRemoteSocketService {
	
	public abstract void connect(String ip, int port, SocketConnectionListener scl);
	
	public abstract void disConnect();

	public abstract void sendKeepAlivePack(String session, String phoneMac);
	
	public Socket getSocket();
	
}
