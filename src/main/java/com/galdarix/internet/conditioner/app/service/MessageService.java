/*
 * Keeps a long-lived socket to a remote message server and turns its packets into stored messages
 * and notifications. Each start command logs in with the user name and password from the intent.
 * The session from the login reply is then used to open a socket on a background thread, start a
 * listener thread on it and schedule keep-alive packets on a Timer. The listener reads framed
 * packets: text messages are stored and shown when the message switch is on, and alarm packets are
 * decoded by the native SDK and either stored as per-device warnings or clear that device's
 * warnings. Each I/O or keep-alive failure leads to a release and one rebuild attempt, and
 * onDestroy stops the listener and any further rebuilds.
 */
package com.galdarix.internet.conditioner.app.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.galdarix.internet.conditioner.app.AppConfig;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.Constants;
import com.galdarix.internet.conditioner.app.api.LoginReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.LoginResult;
import com.galdarix.internet.conditioner.app.bean.User;
import com.galdarix.internet.conditioner.app.common.ByteUtil;
import com.galdarix.internet.conditioner.app.common.Notifier;
import com.galdarix.internet.conditioner.app.common.SettingHandle;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;
import com.galdarix.internet.conditioner.app.dao.HaierProvider;
import com.galdarix.internet.conditioner.jni.uwtSdk;
import com.itotem.loghandler.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MessageService extends Service {

	private static final String TAG = "MessageService";

	private String ip = "";
	private int port;
	/**
	 * Login session from the latest successful login; sent in every keep-alive packet.
	 */
	private String session = "";
	private uwtSdk sdk;
	private String phoneMac;

	private Socket socket;
	private InputStream in;
	private OutputStream out;

	private AppContext app;
	private NotificationManager notificationManager;

	private Notifier notifier;
	/**
	 * Maps each stored warning's row id, as a string, to the device MAC it came from, so
	 * removeAirWarn can cancel the matching notifications.
	 */
	private HashMap<String, String> warnMap = new HashMap<String, String>();
	private SimpleDateFormat messageTimeFormat;
	private String userName;
	private String password;
	private Handler handler = new Handler();
    /**
     * Volatile because release writes it on one thread while listener threads read it;
     * buildSocketAndStartListen sets it back to true before starting a listener.
     */
    private volatile boolean canListen = true;//可以监听数据
    /**
     * Set only in onDestroy; reConnect does nothing once it is true.
     */
    private boolean isDestroy;
	/**
	 * Replaced, not reused, by each sendKeepAlivePack call, since a cancelled Timer cannot
	 * schedule new tasks.
	 */
	Timer timer = new Timer();
	
	/**
	 * Read from each start intent; when false, text messages are read off the socket but neither
	 * stored nor notified.
	 */
	private boolean isMsgPermissioned;
	
	@Override
	public void onCreate() {
		super.onCreate();
		sdk = uwtSdk.getInstance();
		messageTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		notifier = new Notifier(this);
		isDestroy = false;
		app = (AppContext) getApplication();
		notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			
			ip = intent.getStringExtra(Constants.EXTRA_REMOTE_IP);
			// The port is fixed; only the host comes from the intent.
			port = 56801;
			
			phoneMac = intent.getStringExtra("phonemac");
			
			userName = intent.getStringExtra("username");
			password = intent.getStringExtra("password");
			
			// The phone id from settings is sent as the login token.
			User user = new User();
			user.setUser(userName);
			user.setPass(password);
			user.setToken(SettingHandle.getPhoneId(this));
			
			Log.i(TAG, "username: " + userName);
			Log.i(TAG, "phonemac: " + phoneMac);
			// Login timeout of 120 s (120 * 1000 ms), passed to the login request.
			int timeOut = 120 * 1000;
			
			RequestSender.sendLogin(this,
					user,
					timeOut,
					new LoginReqDataTask.LoginRequestInterface() {
						
						@Override
						public void onReqSuccess(final InputStream in) {
							// The reply is parsed off the callback thread; the handler, created
							// with the service on the main thread, then runs the session update
							// and reconnect there.
							new Thread(new Runnable() {
								LoginResult loginResult;
								
								@Override
								public void run() {
								try {
									loginResult = XMLParserUtil.getLoginResult(in);
								} catch (Exception e) {
									e.printStackTrace();
									return;// no session to link with
								}
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											session = loginResult.getSession();
											Log.i(TAG, "session is:" + session);
											// a later start command replaces the link of the earlier one
											release();
											connect();
										}
									});
								}
							}).start();
						}
						
						@Override
						public void onReqError(AppException e) {
						}
					});
			
			// The listener checks this flag on every text message, so the value from the latest
			// start command applies.
			isMsgPermissioned = intent.getBooleanExtra(
					"msgPermission", false);
		} else {
			Log.i(TAG, "intent is null");
		}

		// The default Service return value asks the system to restart the service after it is
		// killed, which is when a null intent arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * 判断是否可读取消息
	 */
	public boolean isReadable() {
		return in != null && socket.isConnected() && socket != null && !socket.isInputShutdown();
	}

	/**
	 * 判断是否可发送消息
	 */
	public boolean isWriteable() {
		return out != null && socket != null && socket.isConnected() && !socket.isOutputShutdown();
	}
	
	private void connect() {
		// Sockets are opened off the main thread because the Socket constructor blocks on the
		// network; a failure here gets one reConnect attempt.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					buildSocketAndStartListen();
				} catch (Exception e) {
					reConnect("connect");
				}
			}
		}).start();
	}

	private void buildSocketAndStartListen() throws Exception {
		/**
		 * 创建Socket连接，获取输入输出流，启动监听，启动心跳包
		 */
		Log.i(TAG, "buildSocketAndStartListen...");
		// Each call replaces the socket and stream fields; an earlier listener keeps reading its
		// own captured socket.
		socket = new Socket(ip, port);
		in = socket.getInputStream();
		out = socket.getOutputStream();
		Log.i(TAG, "connect with remote server[SOCKET:" + socket + "]");
		
		if (isReadable()) {
			/** 
			 * 设置监听标志为真
			 * */
			canListen = true;
			// canListen must be true before the listener starts, since release leaves it false and
			// the loop would end at once.
			startListen();
			Log.i(TAG, "start listen OK");
		}

		if (isWriteable()) {
			// Keep-alives start right after connecting and use the session set by the login
			// callback.
			sendKeepAlivePack(session, phoneMac);
			Log.i(TAG, "sendKeepAlivePack OK");
		}
		
	}

	protected void reConnect(final String msg) {
		Log.i(TAG, "reConnect with " + msg);
		// After onDestroy no rebuild happens; otherwise the old socket is closed first, and a
		// failed rebuild is only printed, with no further retry from here.
		if (!isDestroy) {
			try {
				release();
				buildSocketAndStartListen();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void startListen() {
		/**
		 * 开启子线程 读取消息长度信息，来判别如何读取消息 报警消息体： 消息头 空报报警： 协议号--> 10005 head长度--> 76
		 * body长度 消息内容--> 报警代码
		 */
		Log.i(TAG, "start listen from remote server");
		// Each listener reads its own socket: a reconnect's new socket gets its own listener.
		final Socket listened = socket;
		final InputStream in = this.in;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (canListen) {
						// Every packet starts with an 80-byte header: bytes 0-3 hold the protocol
						// number and bytes 76-79 the body length, both big-endian.
						byte[] protocalHead = new byte[80];
						byte[] protocalNameBs = new byte[4];
						// The header is read whole; the end of the stream ends the loop with a
						// reconnect.
						initByteArray(protocalHead);
							if (ByteUtil.readFully(in, protocalHead) == protocalHead.length) {
								System.arraycopy(protocalHead, 0, protocalNameBs, 0, 4);
								int protocalName = ByteUtil.bytes2IntBE(protocalNameBs);
								Log.i(TAG, "Protocal-Name" + protocalName);
								protocalNameBs = null;

								byte[] dataLen = new byte[4];
								System.arraycopy(protocalHead, 76, dataLen, 0, 4);
								int dataPckSize = ByteUtil.bytes2IntBE(dataLen);
								Log.i(TAG, "Protocal-Len" + dataPckSize);
								dataLen = null;
								// A header with zero or negative body length has nothing more to
								// read, so the loop goes on to the next header.
								if (dataPckSize > 0) {
									/**
									 * 普通消息获取 
									 */
									if (protocalName == 10008) {
										// Bodies above 1000 bytes are skipped unused.
										if (dataPckSize > 1000) {
											// The body is still read so that the next read starts
											// at a header.
											ByteUtil.readFully(in, new byte[dataPckSize]);
											continue;
										}
										byte[] dataBs = new byte[dataPckSize];
										ByteUtil.readFully(in, dataBs);
										
										// The body was read before this check, so the stream stays
										// aligned even when messages are switched off.
										if (!isMsgPermissioned) {
											//用户消息开关
											continue;
										}
										
										if (dataPckSize < 8) {
											continue;
										}
										
										// The first 8 body bytes are dropped and the rest is
										// decoded as UTF-8; e.g. a 20-byte body gives 12 bytes of
										// text.
										int msgDataLen = dataPckSize - 8;
										byte[] msgBs = new byte[msgDataLen];
										System.arraycopy(dataBs, 8, msgBs, 0, msgDataLen);

										String dataPackContent = new String(msgBs, "utf-8");

										dataBs = null;
										msgBs = null;
										final ContentResolver resolver = getContentResolver();
										ContentValues values = new ContentValues();

										// Only text with a comma is kept: the whole text is
										// stored, and e.g. "Title,Hello, world" is notified with
										// title Title and body "Hello, world", keyed by the new
										// row id.
										if (dataPackContent != null && dataPackContent.contains(",")) {
											final String[] msg = dataPackContent.split(",");
											String time = messageTimeFormat.format(new Date());
											values.put("MESSAGECONTENT", dataPackContent);
											values.put("MESSAGETYPE", Notifier.NOTIFY_TYPE_COMMON);
											values.put("MESSAGEREAD", 0);
											values.put("MESSAGETIME", time);
											notifier.notify(
													msg[0],
													dataPackContent.substring(dataPackContent.indexOf(",") + 1),
													time,
													ContentUris.parseId(resolver
															.insert(HaierProvider.Message.CONTENT_URI, values)) + "",
													Notifier.NOTIFY_TYPE_COMMON);
										}
									}
									
									/**
									 *空调警报 
									 */
									if (protocalName == 10005 && (dataPckSize <= 50 && dataPckSize >= 1)) {
										// Alarm bodies of 1 to 50 bytes are decoded together with
										// their header, so the 80 header bytes go in front of the
										// body; e.g. a 12-byte body gives a 92-byte buffer. A
										// 10005 packet outside this range falls to the branch
										// below and its body is skipped.
										byte[] dataBs = new byte[dataPckSize];
										ByteUtil.readFully(in, dataBs);
										
										byte[] allData = new byte[dataPckSize + 80];
										System.arraycopy(protocalHead, 0, allData, 0, 80);
										System.arraycopy(dataBs, 0, allData, 80, dataPckSize);
										
										String result = sdk.parse_data(allData, allData.length);
										Log.i(TAG, "Protocal-data： " + result);
										dataBs = null;
										protocalHead = null;
										allData = null;

										String[] alarmArray;
										int len;
										// An ALARM reply is split on commas; field 1 is the device
										// MAC and each field from index 4 on is a key into
										// AppConfig for the alarm text.
										if (result.startsWith("ALARM")) {
											alarmArray = result.split(",");
											len = alarmArray.length;
											ContentResolver resolver = getContentResolver();
											// E.g. six fields give two warnings, from fields 4 and
											// 5, each stored with the MAC, recorded in warnMap and
											// notified.
											if (len > 4) {
												for (int i = 4; i < len; i++) {
													ContentValues values = new ContentValues();
													String alarmContent = AppConfig.getAppConfig(MessageService.this).get(alarmArray[i]);
													values.put("MESSAGECONTENT", alarmContent);
													values.put("MESSAGETYPE", Notifier.NOTIFY_TYPE_WARN);
													values.put("MESSAGEREAD", 0);
													values.put("MAC", alarmArray[1]);
													values.put("MESSAGETIME", messageTimeFormat.format(new Date()));

													String warnMsgId = ContentUris.parseId(resolver.insert(HaierProvider.Message.CONTENT_URI, values)) + "";

													warnMap.put(warnMsgId, alarmArray[1]);

													notifier.notify(
															"空调报警信息",
															alarmContent,
															messageTimeFormat.format(new Date()),
															warnMsgId,
															Notifier.NOTIFY_TYPE_WARN);
												}
											}
											
											// Exactly four fields means no alarm keys, which
											// clears that device's stored warnings and
											// notifications.
											if (len == 4) {
												removeAirWarn(alarmArray[1]);
											}
										}
										
									} else if (protocalName != 10008) {
										// a body this reader does not use
										ByteUtil.readFully(in, new byte[dataPckSize]);
									}

								}

							}
						}
				} catch (IOException e) {
					// False only after release(), so a deliberate close does not trigger a
					// reconnect; a listener whose socket was replaced ends too.
					if (canListen && listened == socket) {						
						reConnect("listen");
					}
				}
			}

		}).start();
	}


	private void removeAirWarn(String mac) {
		if (TextUtils.isEmpty(mac)) {
			Log.e(TAG, "air-warn-alarm is empty");
			return;
		}
		/**
		 * 根据mac 删除对应的报警消息
		 */
		ContentResolver resolver = app.getContentResolver();
		// Deletes every stored message with this MAC; text messages are stored without a MAC, so
		// they stay.
		int warnRemovedSize = resolver.delete(HaierProvider.Message.CONTENT_URI, "MAC = ?", new String[]{mac});
		Log.i(TAG, "Warn size:" + warnRemovedSize);
		// Cancels the notification id equal to each row id recorded for this MAC; the map keys are
		// those row ids as strings.
		for (Map.Entry<String, String> entry : warnMap.entrySet()) {
			if (mac.equals(entry.getValue())) {
				notificationManager.cancel(Integer.parseInt(entry.getKey()));
				Log.i(TAG, "Integer.parseInt(entry.getKey()):" + Integer.parseInt(entry.getKey()));
			}
		}
	}

	/**
	 * Fills a header before it is read.
	 */
	private void initByteArray(byte[] protocalHeadBs) {
		if (protocalHeadBs != null) {
			for (int i = 0, len = protocalHeadBs.length; i < len; i++) {
				protocalHeadBs[i] = -1;
			}
		}
	}

	public void sendKeepAlivePack(final String session, final String mac) {
		Log.i(TAG, "sendKeepAlivePack...");
		
		// Each call replaces the earlier keep-alive task with one run at once and then every 120000 ms.
		timer.cancel();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				//需要将timer 与 canListen变量同时设置
				try {
					// Runs on the Timer thread and writes only while a usable stream is open; a
					// failed write calls reConnect, whose rebuild cancels this timer and schedules
					// a new one.
					if (isWriteable()) {
						uwtSdk sdk = uwtSdk.getInstance();
						// The shared SDK instance fills sendBuf in make_keep_alive_data, so the
						// write must follow that call.
						sdk.make_keep_alive_data(session, mac);
						MessageService.this.out.write(sdk.sendBuf);
						out.flush();
					}
				} catch (Exception e) {
					/**
					 * 心跳包发送失败表明连接已经无效
					 */
					reConnect("keep-alive");
				}
			}
		}, 0L, 120000L);
				
	}

	@Override
	public void onDestroy() {
        Log.i(TAG, "MessageService onDestory");
        super.onDestroy();
        
        // isDestroy is set before release so that a failure raised by closing the socket cannot
        // rebuild it.
        isDestroy = true;
        
        if (timer != null) {
			// Stops further keep-alives; release then closes the socket.
			timer.cancel();
		}
        
        release();
	}

public void release() {
		
		Log.i(TAG, "message service release");
		
		/**
		 * 设置 监听标志为false，循环条件中就不会继续执行连接与创建Socket等操作
		 */
		canListen = false;

		try {
			//释放资源
			if (socket != null) {
				// Closing the socket also closes its streams, so the later close calls act on
				// streams already closed; an IOException from any of them is only printed.
				socket.close();
			}
			if (in != null) {
				in.close();
			}

			if (out != null) {
				out.close();
			}
			Log.i(TAG, "MessageService release complete");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
