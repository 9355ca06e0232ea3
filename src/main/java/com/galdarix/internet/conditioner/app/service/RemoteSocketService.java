/*
 * Keeps one TCP connection from the app to a remote server in a background Android service,
 * decodes the framed messages that arrive on it, and turns them into local broadcasts and stored
 * alarm messages. onStartCommand takes the server ip and calls doConnect. doConnect retries on a
 * timer and, once connected, buildSocketAndStartListen starts a reader thread and a keep-alive
 * timer. Read or keep-alive failures, the local reconnect broadcast and the connectivity receiver
 * all call reConnect, which calls release to tear down and then rebuilds. The socket, its streams,
 * the canListen flag and both timers are shared by the main thread, the timer threads and the
 * reader threads.
 */
package com.galdarix.internet.conditioner.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.Constants;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.common.ByteUtil;
import com.galdarix.internet.conditioner.app.common.Notifier;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.dao.HaierProvider;
import com.galdarix.internet.conditioner.jni.uwtSdk;
import com.itotem.loghandler.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteSocketService extends Service {

	/**
	 * Remote server ip
	 */
	private String ip = "";
	/**
	 * Remote server port
	 */
	private int port;
	/**
	 * seesion from login response
	 */
	private String session = "";
	/**
	 * Replaced on each successful build and handed to every remote device through
	 * app.setSocketForAllRmDevs, so devices write commands on the same stream the keep-alive uses.
	 */
	private Socket socket;
	private OutputStream out;
	private InputStream in;
	private AppContext app;
	private uwtSdk sdk;
	private final static String TAG = "RemoteSocketService";
	private NetChangeReceiver mNetReceiver;
	/**
	 * Written by NetChangeReceiver and read by reConnect, which skips rebuilding while this is
	 * false.
	 */
	boolean isNetConnected;
	private boolean isLastNetConnected;
	private int lastWorkType;
	/**
	 * Set while a thread started by the reconnect broadcast is running, so repeated broadcasts do
	 * not start a second reconnect.
	 */
	private volatile boolean reconnectOnlyFlag = false;
	private String phoneMac;
	private BroadcastReceiver reconnectReceiver;
	private static SimpleDateFormat messageTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private Timer connTimer;
	/**
	 * Seconds to wait before the first attempt of the current doConnect round.
	 */
	private Long delayTime;
	/**
	 * Counts doConnect calls and is used as the exponent of the back-off delay.
	 */
	private int timeCalledCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		app = (AppContext) getApplicationContext();
		// get network info
		this.isNetConnected = app.isNetworkConnected();
		this.isLastNetConnected = isNetConnected;
		this.lastWorkType=app.getNetworkType();
		// init broadcast receiver for network change
		mNetReceiver = new NetChangeReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		// A high priority so this receiver is ordered ahead of lower-priority receivers of the
		// same broadcast.
		mFilter.setPriority(1000);
		registerReceiver(this.mNetReceiver, mFilter);

        //init broadcast receiver for socket reconnect
		this.reconnectReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!reconnectOnlyFlag) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							reconnectOnlyFlag = true;
							// A reconnect is only done when the output stream is no longer usable,
							// so a live connection is left alone.
							if(!isWriteable())
							reConnect("offline");
							reconnectOnlyFlag = false;
						}
					}).start();
				}
			}
		};
		IntentFilter reconnectFilter=new IntentFilter();
		reconnectFilter.addAction(Constants.BROADCAST_ACTION_REMOTE_SOCKET_RECONNECTED);
		LocalBroadcastManager.getInstance(app).registerReceiver(reconnectReceiver ,reconnectFilter);
		sdk = uwtSdk.getInstance();// get uwtSdk
		// local phone mac from cache
		phoneMac=app.getPhoneMac();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		 Log.e(TAG, "service is start");
		if (app.loginInfo != null) {
			session = app.loginInfo.getSession();
		}

		// A null intent leaves the previous ip and any existing connection untouched.
		if (intent != null) {
			ip = intent.getStringExtra(Constants.EXTRA_REMOTE_IP);
			// The port is fixed here and does not come from the intent.
			port = 56801;
			doConnect();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void doConnect() {
		Log.i(TAG, "remote socket building begin...");
		// The back-off doubles with each call: the third call (count 2) waits 2^2 = 4 seconds.
		delayTime=(long)Math.pow(2,timeCalledCount);
        
		// On the first call no timer exists yet, so the delay is forced to 0 and the first attempt
		// runs at once. Later calls cancel the previous timer so only one retry timer runs.
		if(connTimer!=null){
			connTimer.cancel();
		}else{
			delayTime=0L;
		}
		connTimer=new Timer("conn-Timer");
		// The task runs after the delay and then every 2 minutes until it cancels its own timer on
		// success. Each run makes at most 5 attempts.
		connTimer.schedule(new TimerTask() {
			private int reconnTime=0;
			
			@Override
			public void run() {
				while(reconnTime<5){
					try {
						// Tears down any earlier socket, listener and keep-alive before each
						// attempt, so a half-built connection never stays open beside the new one.
						release();
						 buildSocketAndStartListen();
						 app.setSocketForAllRmDevs(socket,in,out);
						 // the units can be controlled now: let the control page show it
						 LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Constants.BROADCAST_ACTION_REFRESH));
						 // Stops the periodic repeats once connected.
						 connTimer.cancel();
					} catch (Exception e) {
						reconnTime++;
						continue;
					}
					break;
				}
				// After 5 failed attempts a new round is scheduled with a doubled delay, and that
				// call cancels this timer.
				if(reconnTime==5){
					doConnect();
				}
			}
		}, delayTime*1000, 2*60*1000);
		timeCalledCount++;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * True only when the input stream exists, the socket is connected and its input side is not
	 * shut down.
	 */
	public boolean isReadable() {
		return in != null && socket.isConnected() && socket != null
				&& !socket.isInputShutdown();
	}

	public boolean isWriteable() {
		return out != null && socket != null && socket.isConnected()
				&& !socket.isClosed() && !socket.isOutputShutdown();
	}

	/**
	 * Synchronized with reConnect, so two threads cannot build sockets at once. The Socket
	 * constructor blocks until the connection is made or throws. The listener is started before
	 * the keep-alive, whose first pack is sent immediately.
	 */
	private synchronized void buildSocketAndStartListen() throws Exception {
		Log.i(TAG, "connect with remote server with param ip & port:" + ip
				+ " & " + port);
		socket = new Socket(ip, port);
		in = socket.getInputStream();
		out = socket.getOutputStream();

		Log.i(TAG, "connect with remote server[SOCKET:" + socket + "]");
		if (isReadable()) {
			// release clears this flag. It must be set again before the new reader starts, or the
			// reader's loop would exit at once.
			canListen = true;// reset flag when normal read
			this.startListen();
		}
		if (this.isWriteable()) {
			Log.i(TAG, "before sendkeepalivePac with para phoneMac "+phoneMac);
			sendKeepAlivePack(session, phoneMac);
		}
	}

	/**
	 * Called from the reader thread, the keep-alive timer, the reconnect broadcast and the
	 * connectivity receiver. While offline it only releases and waits for the receiver to call
	 * again when the network returns.
	 */
	protected synchronized void reConnect(String param) {
		Log.i(TAG, "reConnect with remote socekt from " + param + " method ");
		release();
		if (!isNetConnected) {
			Log.i(TAG, "network is not OK....");
		} else {
			try {
				buildSocketAndStartListen();// then call sendKeepAlivePack
				reconnectOnlyFlag = false;// reset
				 app.setSocketForAllRmDevs(socket,in,out);
			} catch (Exception e) {
				e.printStackTrace();
				reconnectOnlyFlag = false;
				// A failed rebuild falls back to the timed back-off retries.
				doConnect();// try again later, as the first connect does
			}
		}
	}

	/**
	 * Shared stop flag for the reader loops.
	 */
	private volatile boolean canListen = true;

	private void startListen() {
		Log.i(TAG, "start listen from remote server");
		// each listener reads its own socket: a reconnect's new socket gets its own listener
		final Socket listened = socket;
		final InputStream in = this.in;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (canListen) {
						// Each frame is an 80-byte header followed by a body. Bytes 0-3 hold the
						// big-endian message type and bytes 76-79 hold the big-endian body length.
						byte[] protocalHead = new byte[80];
						byte[] protocalNameBs = new byte[4];
						// Fills the header buffer with 0xFF before reading; only a complete
						// 80-byte header is parsed.
						initByteArray(protocalHead);
						if (ByteUtil.readFully(in, protocalHead) == protocalHead.length) {
							System.arraycopy(protocalHead, 0, protocalNameBs,
									0, 4);
							int protocalName = ByteUtil
									.bytes2IntBE(protocalNameBs);
							Log.i(TAG, "Protocal-Name" + protocalName);
							protocalNameBs = null;
							/**
							 * Remote socket Len
							 */
							byte[] dataLen = new byte[4];
							System.arraycopy(protocalHead, 76, dataLen, 0, 4);
							int dataPckSize = ByteUtil.bytes2IntBE(dataLen);
							Log.i(TAG, "Protocal-Len" + dataPckSize);
							dataLen = null;
							if (dataPckSize > 0) {
								// Business Message
								if (protocalName == 10008) {
									Log.i("devuser", "businessMsg>10008");
									// Bodies over 1000 bytes are still read in full and then
									// dropped, so the next read starts at a header boundary.
									if (dataPckSize > 1000) {
										ByteUtil.readFully(in, new byte[dataPckSize]);
										continue;
									}
									byte[] dataBs = new byte[dataPckSize];
									ByteUtil.readFully(in, dataBs);
									// The body is already consumed before this check, so turning
									// messages off does not break frame alignment.
									if (!SharedPreferencesUtil.getInstance(app)
											.getMessageToggle()) {
										continue;
									}
									// The first 8 bytes of the body are a data pack head. A
									// 20-byte body gives 12 bytes of UTF-8 text.
									if (dataPckSize < 8) {
										continue;
									}
									// skip the 8-byte data pack head
									int msgDataLen = dataPckSize - 8;
									byte[] msgBs = new byte[msgDataLen];
									System.arraycopy(dataBs, 8, msgBs, 0,
											msgDataLen);
									String dataPackContent = new String(msgBs,
											"utf-8");
									dataBs = null;
									msgBs = null;
									Intent intent = new Intent(
											Constants.BROADCAST_ACTION_PROTOCAL_MESSAGE);
									intent.putExtra(
											Constants.EXTRA_BUSINESS_MESSAGE,
											dataPackContent);
									Log.i(TAG, "dataPackContent:"
											+ dataPackContent);
									LocalBroadcastManager
											.getInstance(app)
											.sendBroadcast(intent);
								}
								// Only type 10005 bodies of 1 to 50 bytes are parsed. Larger ones
								// fall to the else branch below and are discarded.
								if (protocalName == 10005 && dataPckSize <= 50
										&& dataPckSize >= 1) {
									byte[] dataBs = new byte[dataPckSize];
									ByteUtil.readFully(in, dataBs);

									// The SDK parses header and body together. A 30-byte body
									// gives a 110-byte buffer, with the header at 0..79 and the
									// body at 80..109.
									byte[] allData = new byte[dataPckSize + 80];
									System.arraycopy(protocalHead, 0, allData,
											0, 80);
									System.arraycopy(dataBs, 0, allData, 80,
											dataPckSize);
									String result = sdk.parse_data(allData,
											allData.length);
									Log.i(TAG, "Protocal-data： " + result);
									Log.i(TAG, "Protocal-data-Ori： "
											+ uwtSdk.printHexString(allData));
									dataBs = null;
									protocalHead = null;
									allData = null;

									if (result.startsWith("STATUS")
											|| result.startsWith("INVALID")) {
										Intent intent = new Intent(
												Constants.BROADCAST_ACTION_PROTOCAL_MESSAGE);
										intent.putExtra(
												Constants.EXTRA_DEV_STATUS, result);
										LocalBroadcastManager
												.getInstance(app)
												.sendBroadcast(intent);
									}
									// ALARM start
									if (result.startsWith("ALARM")) {
										// Index 1 holds the device mac. Entries from index 4 on
										// are alarm keys turned into text by app.getProperty.
										String[] alarmArray = result.split(",");
										int len = alarmArray.length;
										// Without a mac field there is nothing to store or report.
										if (len < 2) {
											continue;
										}
										ContentResolver resolver = app
												.getContentResolver();
										DevStInfo dev = app.getDevByMac(alarmArray[1]);
										boolean hasNewWarn = false;
										if (len > 4) {
											for (int i = 4; i < len; i++) {
												ContentValues values = new ContentValues();
												String alarmContent = app
														.getProperty(alarmArray[i]);
												Log.i(TAG, "dev.isLocal:"
														+ dev.isLocal);
												// A row is written only when the key maps to text,
												// the same text is not already stored for this mac,
												// and the device is not on the local network.
												if (!TextUtils
														.isEmpty(alarmContent)
														&& !hasAlarm(
																alarmContent,
																alarmArray[1])
														&& !dev.isLocal) {//非局域网模式才写
													hasNewWarn = true;
													Log.w(TAG,
															"ALARM_CONTENT:"
																	+ alarmContent);
													values.put(
															"MESSAGECONTENT",
															alarmContent);
													values.put("MESSAGETYPE", Notifier.NOTIFY_TYPE_WARN);
													values.put("MESSAGEREAD", 0);
													values.put("MAC",
															alarmArray[1]);
													values.put(
															"MESSAGETIME",
															messageTimeFormat.format(new Date()));
													ContentUris
															.parseId(resolver
																	.insert(HaierProvider.Message.CONTENT_URI,
																			values));
												}
											}
										}
										// The warning is broadcast and the stop command sent when
										// at least one new alarm was stored, or when the message
										// has exactly four fields and so no alarm keys.
										if (hasNewWarn || len == 4) {
											Intent intent = new Intent(
													Constants.BROADCAST_ACTION_PROTOCAL_MESSAGE);
											intent.putExtra(
													Constants.EXTRA_DEV_WARN, result);
											LocalBroadcastManager
													.getInstance(app)
													.sendBroadcast(intent);
											 try {
												 dev.exeCommand("20e0ZX,END",0x209);
												 Log.w(TAG,
															"remote socket service warn stop");
											 } catch (Exception e) {
												e.printStackTrace();
											 }
										}
									}// ALARM end
								} else if (protocalName != 10008) {
									ByteUtil.readFully(in, new byte[dataPckSize]);// a body this reader does not use
								}
							}
						}
					}// while
				} catch (IOException e) {
					// Only the reader of the current socket reconnects. A reader stopped by
					// release, or whose socket was replaced, ends quietly.
					if (canListen && listened == socket) {// reconnect
						reConnect(" startListen with " + e.getMessage());
					}
				}
			}
		}).start();
	}

	/**
	 * Returns true when a stored message with the same mac and text exists, so the same alarm is
	 * stored only once per device.
	 */
	private boolean hasAlarm(String alarmContent, String mac) {
		boolean result = false;
		ContentResolver resolver = getContentResolver();
		String[] projections = { "MESSAGECONTENT" };
		String[] selections = { mac, alarmContent };
		// select records by mac and alarmContent
		Cursor cursor = resolver.query(HaierProvider.Message.CONTENT_URI,
				projections," MAC=?" +" AND MESSAGECONTENT=? ", selections, null);
		int count=cursor.getCount();
		Log.i(TAG, "Alarm count"+count);
		cursor.close();
		if(count>0){
			result= true;
		}
		return result;
	}

	private void initByteArray(byte[] bytes) {
		if (bytes != null) {
			for (int i = 0, len = bytes.length; i < len; i++) {
				bytes[i] = (byte) 0xFF;
			}
		}
	}

	/**
	 * Keep-alive timer. It is replaced on each sendKeepAlivePack call and cancelled by release.
	 */
	Timer timer = new Timer();

	// 发送心跳包
	public void sendKeepAlivePack(final String session, final String mac) {
		Log.i(TAG, "sendKeepAlivePack...");
		// Cancels the previous timer so only one keep-alive schedule is active at a time.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				try {
					if (isWriteable()) {
						uwtSdk sdk = uwtSdk.getInstance();
						// This call fills sdk.sendBuf, so it must come before the write.
						String ks = sdk.make_keep_alive_data(session, mac);
						Log.i(TAG, "Remote_socket_alive_pack:" + ks);
						out.write(sdk.sendBuf);
						out.flush();
					}
				} catch (Exception e) {
					Log.e(TAG, "sendKeepAlivePack socket ERROR");
					e.printStackTrace();
					// A failed write rebuilds the connection from the timer thread.
					reConnect("sendKeepAlivePack with" + e.getMessage());
				}
			}
		}, 0, 2 * 60 * 1000);// begin at once, then every 2 minutes
	}

	/**
	 * Stops the reader loop and the keep-alive, then closes the socket and streams. The fields
	 * keep their closed objects, so later checks rely on the socket's closed and shutdown state.
	 */
	public void release() {
		Log.i(TAG, "release method is called");
		canListen=false;
		if(timer!=null){
			timer.cancel();//cancel the heart pack
		}
		try {
			if (socket != null)
				socket.close();
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "RemoteSocketService onDestroy...");
		super.onDestroy();
		release();
		if(connTimer!=null){
			connTimer.cancel();
		}
		if(mNetReceiver!=null){
			this.unregisterReceiver(mNetReceiver);
		}
		if(this.reconnectReceiver!=null){
			LocalBroadcastManager.getInstance(app).unregisterReceiver(this.reconnectReceiver);
		}
	}

	class NetChangeReceiver extends BroadcastReceiver {
		/**
		 * Created while the receiver is built in onCreate, so delayed runnables run on the main
		 * thread.
		 */
		Handler mHandler = new Handler();
		@Override
		public void onReceive(Context context, Intent intent) {
			// online/offline
			if (app.isNetworkConnected()) {
				Log.i(TAG, "NET OK");
				isNetConnected = true;

				// Reconnects only when going from offline to online or when the network type
				// changes. Repeated online broadcasts on the same network are ignored.
				if (!isLastNetConnected
						|| lastWorkType != app.getNetworkType()) {// 网络类型切换了
					// thread for network
					new Thread() {
						@Override
						public void run() {
							try {
								reConnect("NetChangeReceiver");
								if (app.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
									Log.i(TAG, "start local search...");
									app.startLocalCheckTimer();// start local
																// check timer
								}
								// notification
								Intent i = new Intent();
								i.putExtra("state", true);
								i.setAction(Constants.BROADCAST_ACTION_REFRESH);
								LocalBroadcastManager.getInstance(app)
										.sendBroadcast(i);
								lastWorkType = app.getNetworkType();// mobile or
																	// wifi
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
					isLastNetConnected = true;
				}
			} else {// offline
				Log.e(TAG, "NET disconnected");
				isNetConnected = false;
				isLastNetConnected = false;
				// disconnect runnable
				mHandler.postDelayed(new Runnable() {
					public void run() {
						if (!isNetConnected) {
							app.resetAirStatus(false);
							Intent i = new Intent();
							i.setAction(Constants.BROADCAST_ACTION_REFRESH);
							LocalBroadcastManager.getInstance(app)
									.sendBroadcast(i);
						}
					}
				}, 7000);
				// The connection is closed at once, even though the status reset is delayed.
				release();
			}
		}
	}
}
