/*
 * Gathers shared constant values in static final fields: a marker for an invalid serial number, a
 * group size limit, broadcast action strings, intent extra keys, notification keys, a default
 * Wi-Fi name and command code strings. The class has no methods; other classes read the fields
 * directly.
 */
package com.galdarix.internet.conditioner.app;

/**
 * 常量表
 * 
 * 
 */
public class Constants {

	/** 无效序句号 */
	public static final int INVALID_SN = -1000;
	
	public static final int MAX_GROUP_SIZE = 16;
	// 广播相关
	public static final String BROADCAST_ACTION_PROTOCAL_MESSAGE = "com.galdarix.action.PROTOCAL_MESSAGE";
	/**
	 * Action strings share the com.galdarix.action. prefix, and a receiver must register the exact
	 * string value, so renaming a constant is harmless but editing its value breaks matching.
	 */
	public static final String BROADCAST_ACTION_PROTOCAL_CMD_EXE_RESULT = "com.galdarix.action.PROTOCAL_CMD_EXE_RESULT";
	public static final String BROADCAST_ACTION_REMOTE_SOCKET_RECONNECTED = "com.galdarix.action.REMOTE_SOCKET_RECONNECTED";
	public static final String BROADCAST_ACTION_LOCAL_SOCKET_BUILD_SUCCESS = "com.galdarix.action.LOCAL_SOCKET_BUILD_SUCCESS";
	public static final String BROADCAST_ACTION_ADDITION_STATUS_CHANGED = "com.galdarix.action.ADDITION_STATUS_CHANGED";
	public static final String BROADCAST_ACTION_LAST_WIFI_CONNECTED = "com.galdarix.action.LAST_WIFI_CONNECTED";
	public static final String BROADCAST_ACTION_DATA_SYNC = "com.galdarix.action.DATA_SYNC";
	public static final String BROADCAST_ACTION_REFRESH = "com.galdarix.action.REFRESH";
	public static final String BROADCAST_ACTION_ACTIVITY_FINISH = "com.galdarix.action.ACTIVITY_FINISH";
	public static final String BROADCAST_ACTION_HAIER_UAC_CONNECTED = "com.galdarix.action.HAIER_UAC_CONNECTED";
	/**
	 * The value's tail is ACTION_LOCAL_SEARCH_FINISH, not the constant's name minus its prefix, so
	 * filters must copy the string as written.
	 */
	public static final String BROADCAST_ACTION_LOCAL_SEARCH_FINISH = "com.galdarix.action.ACTION_LOCAL_SEARCH_FINISH";
	
	public static final int SOCKET_PROTOCAL_ALARM_HEAD_SIZE = 4;

	// Extra 额外
	public static final String EXTRA_BUSINESS_MESSAGE = "com.galdarix.BUSINESS_MESSAGE";
	/**
	 * Intent extra keys share the "com.galdarix." prefix, set apart from the action strings above.
	 */
	public static final String EXTRA_DEV_MAC = "com.galdarix.DEV_MAC";
	public static final String EXTRA_DEV_STATUS = "com.galdarix.DEV_STATUS";
	public static final String EXTRA_DEV_WARN = "com.galdarix.DEV_WARN";
	public static final String EXTRA_REMOTE_IP = "com.galdarix.REMOTE_IP";
	public static final String EXTRA_REMOTE_PORT = "com.galdarix.REMOTE_PORT";
	
	/**
	 * Notification keys are bare names with no package prefix, unlike the extras above.
	 */
	public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
	public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
	public static final String NOTIFICATION_URI = "NOTIFICATION_URI";
	public static final String NOTIFICATION_TIME = "NOTIFICATION_TIME";
	public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

	// 默认的Wi-Fi名字
	public static final String AIR_DEFAULT_NAME = "Haier-uAC";
	/**
	 * This action uses the longer com.galdarix.internet.conditioner. prefix rather than the
	 * com.galdarix.action. prefix of the broadcasts above.
	 */
	public static final String ACTION_FRESH_AIR = "com.galdarix.internet.conditioner.ACTION_AFTER_BOUND_REFRESH_AIR";
	
	/**
	 * Each command code is a six-character string and all twenty are distinct; sixteen begin with
	 * 20e0, and the rest begin with 60e0, spc0 or 30e0.
	 */
	public static final String CMD_SEARCHALL = "60e0ZZ";
	public static final String CMD_CLIENT_KEEP_ALIVE_PACK = "20e0ZW";
	public static final String CMD_STOPWARN = "20e0ZX";

	public static final String CMD_ELECLOCK = "20e00o";
	public static final String CMD_MOVING = "20e00q";

	public static final String CMD_SWITCH = "20e001";
	public static final String CMD_LREXHAUST = "20e006";
	public static final String CMD_TBEXHAUST = "20e005";
	public static final String CMD_MODE = "20e007";
	public static final String CMD_HUMI = "20e00e";
	public static final String CMD_WIND = "20e004";
	public static final String CMD_TEMP = "20e002";
	public static final String CMD_HEATING = "20e00b";
	public static final String CMD_OXYGEN = "20e00d";

	public static final String CMD_SELFCLEAN = "20e00a";
	public static final String CMD_HEALTH = "20e00c";
	public static final String CMD_FORMAL = "20e009";
	
	public static final String CMD_SLEEPLINE = "spc001";

	/**
	 * CMD_CLOSE and CMD_OPEN differ only in their last character.
	 */
	public static final String CMD_CLOSE = "30e001";
	public static final String CMD_OPEN = "30e002";
}
