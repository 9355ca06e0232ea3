/*
 * Models one device: its settings and feature flags, and a direct TCP link used while it is
 * reachable locally. connect() hands off to doConnect(), whose backoff timer calls
 * buildSocketAndStartListen(); that opens the socket, starts the reader thread from startListen()
 * and an 80-second keep-alive timer, then broadcasts success. Commands pass through exeCommand(),
 * which encodes them with a fresh uwtSdk kept in the sdk field and writes them out. The reader
 * decodes replies with that same field and turns them into broadcasts, a keep-alive counter reset
 * or stored alarm messages. The volatile cmdExecuting flag, set on each build and cleared by
 * release(), tells the reader, the keep-alive timer and the error path whether the link is meant
 * to stay up.
 */
package com.galdarix.internet.conditioner.app.bean;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.Constants;
import com.galdarix.internet.conditioner.app.common.ByteUtil;
import com.galdarix.internet.conditioner.app.common.Notifier;
import com.galdarix.internet.conditioner.app.dao.HaierProvider;
import com.galdarix.internet.conditioner.jni.uwtSdk;
import com.itotem.loghandler.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides the link, the public fields mirror the unit's state; genCmdString and getGroupCmdString
 * read them to fill every slot of an outgoing control string that the caller does not override.
 */
public class DevStInfo extends Entity {

    private static final String     TAG = "DevStInfo";
    private static final long serialVersionUID = 246111087250607326L;

    public String                   mac;
    public String                   nickName;
    public String                   ip;
    public String                   humidification;
    public String                   envTemperature;

    /**
     * 0 自动模式，1 制冷模式，2 制热模式，3 除湿模式
     */
    public int                      mode = 1;
    public String                   startUpTime;
    public String                   userPermissions;

    /**
     * Context, socket, streams, timers and sdk are transient, so serialization skips them and a
     * deserialized copy has them null until they are set again.
     */
    public transient AppContext     context;
    public transient InputStream    in;
    public transient OutputStream   out;

    public String                   typeID;
    public boolean                  isOn;
    public boolean                  oxygen;
    public boolean                  lRExhaust;
    public boolean                  tBExhaust;
    public boolean                  selfClean;
    public boolean                  elecHeating;
    public boolean                  health;
    /**
     * Sent verbatim as the 20e002 value when a control string does not override it.
     */
    public String                   temperature = "16";
    public int                      lastMode = -1;

    /**
     * 高风=0，中风=1，低风=2，自动风=3
     */
    public int                      wind = 2;
    public transient Socket         socket;
    /**
     * Passed to uwtSdk as 1 (local) or 0 (remote) in exeCommand; release() clears it and
     * reConnect() sets it again after a successful rebuild.
     */
    public boolean                  isLocal;

    /**
     * virtual
     */
    public boolean                  isVirtual;

    /**
     * Volatile because the reader thread and timer threads read it; it starts true, is set again
     * by each socket build and is cleared by release() (when local) before the socket closes.
     */
    private volatile boolean        cmdExecuting = true;
    private boolean                 reportedStatus = false;

    /**
     * 用于连接调用的次数
     */
    private int                     timeCalledTime = 0;
    /**
     * Replaced on every exeCommand call; the reader thread parses incoming frames with whichever
     * instance the latest command left here.
     */
    private transient uwtSdk        sdk;

    /**
     * Keep-alive timer from sendKeepAlivePack; connTimer below drives the connection attempts from
     * doConnect.
     */
    private transient Timer         timer;
    private transient Timer         connTimer;
    /**
     * Keep-alive ticks since the last matching keep-alive reply; reaching 3 drops the local link.
     */
    private int                     timeOutCounter = 0;
    /**
     * Holds "1", "0" or null; only "1" counts as online.
     */
    private String                  online;
    /**
     * Minutes before the next batch of connection attempts, computed in doConnect.
     */
    private Long                    delayTime;
    /**
     * Minute precision, used for stored alarm times and for log file names.
     */
    private static SimpleDateFormat LogSdf         = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * isGuaType compares typeID against this, ignoring case.
     */
    public static final String      typeGua        = "00000000000000008080000000041410";
    public static final String      typeLi         = "0000000000000000C040000000041410";
    public boolean                  humidificationSwith;
    public boolean                  moving;
    public boolean                  formaldehyde;
    public String                   devType;
    public boolean                  swingWind;
    public String                   groupName;
    public boolean                  elecLock;

    public String                   city;

    public String                   province;
    public int                      airQuality;

    /**
     * Setting false makes the reader loop stop before its next frame and the keep-alive task skip
     * its sends, but leaves the socket open.
     */
    public void setCmdExecuting(boolean cmdExecuting) {
        this.cmdExecuting = cmdExecuting;
    }

    /**
     * Synchronized so that the keep-alive timer, the reader thread's alarm reply and other callers
     * cannot interleave building sdk and writing its buffer. The session comes from
     * context.loginInfo, which must be set; exe_oper fills sdk.sendBuf, which is then written
     * as-is.
     */
    public synchronized void exeCommand(String cmd, int sn) throws AppException {
        sdk = new uwtSdk(0, typeID, 1, 0, !isLocal ? 0 : 1);
        sdk.session = context.loginInfo.getSession();
        sdk.mac = mac;
        sdk.exe_oper(cmd, sn);

        Log.i(TAG, "" + uwtSdk.printHexString(sdk.sendBuf));
        // Writes nothing, and raises no error, when the socket is not executable.
        exeControlCmd(sdk.sendBuf);
    }

    /**
     * On a write failure it first triggers reConnect() and only then rethrows as AppException, so
     * the caller still learns the command was lost.
     */
    private void exeControlCmd(byte[] cmd) throws AppException {
        if (isExecutable()) {
            try {
                out.write(cmd);
                out.flush();
            } catch (IOException e) {
                reConnect();
                e.printStackTrace();
                throw AppException.io(e);
            }
        }
    }

    /**
     * Socket.isConnected stays true after close, so this only tells whether a connection was ever
     * made; isExecutable adds the closed and shutdown checks needed before writing.
     */
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    public boolean isExecutable() {
        return socket != null && socket.isConnected() && !socket.isClosed() && !socket.isOutputShutdown() && out != null;
    }

    /**
     * Checked before starting the reader thread; unlike isExecutable it does not test isClosed.
     */
    public boolean isReadable() {
        return socket != null && socket.isConnected() && in != null && !socket.isInputShutdown();
    }

    /**
     * release() runs first, dropping a local link and resetting backoff only when isLocal is set;
     * with a null or empty ip nothing further happens and the stored ip is kept.
     */
    public void connect(String ip, int port) {
        Log.i(TAG, "connect with ip & port" + ip + "&" + port);
        release();
        if (!TextUtils.isEmpty(ip)) {
            this.ip = ip;
            doConnect();
        }
    }

    public static void main(String[] args) {

    }

    /**
     * Backoff: the delay in minutes is 2 raised to timeCalledTime, but it is forced to 0 while
     * connTimer is null (first use or after release). Example: the first call gives 0, so attempts
     * start at once and timeCalledTime becomes 1; if all five attempts fail the task calls back
     * here with connTimer set, so the delay is 2 minutes, then 4, then 8.
     */
    private void doConnect() {
        delayTime = (long)Math.pow(2.0, timeCalledTime);
        Log.i(TAG, "doConnnect:" + delayTime);
        if (connTimer != null) {
            connTimer.cancel();
        } else {
            delayTime = 0L;
        }

        connTimer = new Timer("conn-Timer");
        // The task first runs after delayTime minutes and would repeat every 2 minutes unless
        // cancelled.
        connTimer.schedule(new TimerTask() {
            private int reconnTime = 0;

            @Override
            public void run() {
                // Up to five attempts back to back with no pause; reconnTime belongs to this task
                // instance and is not reset between runs.
                while (reconnTime < 5) {
                    try {
                        Log.i(TAG, "reconnTime: " + reconnTime);
                        buildSocketAndStartListen();
                        // On success both the task and its timer stop, so the 2-minute period does
                        // not open a second socket.
                        cancel();
                        connTimer.cancel();
                        break;
                    } catch (Exception e) {
                        Log.e(TAG, "socket build Error" + e.getMessage());
                        reconnTime++;
                    }
                }
                // After five failures the next round is scheduled through doConnect, which cancels
                // this timer and doubles the delay.
                if (reconnTime == 5) {
                    doConnect();
                }
            }
        }, delayTime * 60 * 1000, 2 * 60 * 1000);

        // Incremented after scheduling, so the following call uses the next power of two.
        timeCalledTime++;
    }

    /**
     * Substring test on the permission string; null permissions give false, and a permission that
     * appears inside another one also matches.
     */
    public boolean hasPermission(String permission) {
        boolean result = false;
        if (userPermissions != null) {
            result = userPermissions.contains(permission);
        }
        return result;
    }

    public InputStream getIn() {
        return in;
    }

    public OutputStream getOut() {
        return out;
    }

    /**
     * Adopts an externally built socket and streams; it starts neither the reader thread nor the
     * keep-alive timer.
     */
    public void initSocket(Socket socket, InputStream in, OutputStream out) {
        Log.i(TAG, "initSocket with socket " + socket);
        try {
            this.socket = socket;
            this.in = in;
            this.out = out;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    public boolean isGuaType() {
        return typeGua.equalsIgnoreCase(typeID);
    }

    /**
     * 获取控制字符串
     */
    public String genCmdString(String cmdHead, String cmdContent) {
        // Builds the full 13-slot control string: each slot takes cmdContent if its code equals
        // cmdHead, otherwise the value derived from the current fields. Example: for a unit that
        // is on, cmdHead "20e002" with "26" yields "20e001:30e002,20e002:26,...", while an unknown
        // cmdHead gives the current state unchanged.
        StringBuilder sb = new StringBuilder();
        sb.append("20e001:").append("20e001".equals(cmdHead) ? cmdContent : genStatusCmd(isOn)).append(",");
        sb.append("20e002:").append("20e002".equals(cmdHead) ? cmdContent : temperature).append(",");
        sb.append("20e004:").append("20e004".equals(cmdHead) ? cmdContent : genWindCmd(wind)).append(",");
        sb.append("20e005:").append("20e005".equals(cmdHead) ? cmdContent : genStatusCmd(tBExhaust)).append(",");
        sb.append("20e006:").append("20e006".equals(cmdHead) ? cmdContent : genStatusCmd(lRExhaust)).append(",");
        sb.append("20e007:").append("20e007".equals(cmdHead) ? cmdContent : genModeCmd(mode)).append(",");
        sb.append("20e00a:").append("20e00a".equals(cmdHead) ? cmdContent : genStatusCmd(selfClean)).append(",");
        sb.append("20e00b:").append("20e00b".equals(cmdHead) ? cmdContent : genStatusCmd(elecHeating)).append(",");
        sb.append("20e00c:").append("20e00c".equals(cmdHead) ? cmdContent : genStatusCmd(health)).append(",");
        sb.append("20e00d:").append("20e00d".equals(cmdHead) ? cmdContent : genStatusCmd(oxygen)).append(",");
        sb.append("20e00e:").append("20e00e".equals(cmdHead) ? cmdContent : genStatusCmd(humidificationSwith)).append(",");
        sb.append("20e00o:").append("20e00o".equals(cmdHead) ? cmdContent : genStatusCmd(elecLock)).append(",");
        sb.append("20e00q:").append("20e00q".equals(cmdHead) ? cmdContent : genStatusCmd(moving)).append(",");
        // Every string ends with the END marker after the last comma.
        sb.append("END");

        return sb.toString();
    }

    /**
     * Same layout as genCmdString, but any number of slots can be overridden at once; map keys
     * that are not one of the 13 codes are ignored, and a key mapped to null is written as "null".
     */
    public String getGroupCmdString(Map<String, String> cmdMap) {
        StringBuilder sb = new StringBuilder();
        sb.append("20e001:").append(cmdMap.containsKey("20e001") ? cmdMap.get("20e001") : genStatusCmd(isOn)).append(",");
        sb.append("20e002:").append(cmdMap.containsKey("20e002") ? cmdMap.get("20e002") : temperature).append(",");
        sb.append("20e004:").append(cmdMap.containsKey("20e004") ? cmdMap.get("20e004") : genWindCmd(wind)).append(",");
        sb.append("20e005:").append(cmdMap.containsKey("20e005") ? cmdMap.get("20e005") : genStatusCmd(tBExhaust)).append(",");
        sb.append("20e006:").append(cmdMap.containsKey("20e006") ? cmdMap.get("20e006") : genStatusCmd(lRExhaust)).append(",");
        sb.append("20e007:").append(cmdMap.containsKey("20e007") ? cmdMap.get("20e007") : genModeCmd(mode)).append(",");
        sb.append("20e00a:").append(cmdMap.containsKey("20e00a") ? cmdMap.get("20e00a") : genStatusCmd(selfClean)).append(",");
        sb.append("20e00b:").append(cmdMap.containsKey("20e00b") ? cmdMap.get("20e00b") : genStatusCmd(elecHeating)).append(",");
        sb.append("20e00c:").append(cmdMap.containsKey("20e00c") ? cmdMap.get("20e00c") : genStatusCmd(health)).append(",");
        sb.append("20e00d:").append(cmdMap.containsKey("20e00d") ? cmdMap.get("20e00d") : genStatusCmd(oxygen)).append(",");
        sb.append("20e00e:").append(cmdMap.containsKey("20e00e") ? cmdMap.get("20e00e") : genStatusCmd(humidificationSwith)).append(",");
        sb.append("20e00o:").append(cmdMap.containsKey("20e00o") ? cmdMap.get("20e00o") : genStatusCmd(elecLock)).append(",");
        sb.append("20e00q:").append(cmdMap.containsKey("20e00q") ? cmdMap.get("20e00q") : genStatusCmd(moving)).append(",");
        sb.append("END");

        return sb.toString();
    }

    /**
     * true gives "30e002", false gives "30e001"; used for every on/off slot.
     */
    private String genStatusCmd(boolean isOn) {
        String result;
        if (isOn) {
            result = "30e002";
        } else {
            result = "30e001";
        }
        return result;
    }

    /**
     * Codes for wind indexes 0 to 3; any other index returns null, which StringBuilder writes as
     * "null" into the control string.
     */
    private String genWindCmd(int index) {
        String result = null;
        switch (index) {
            case 0:
                result = "30e0W2";
                break;
            case 1:
                result = "30e0W3";
                break;
            case 2:
                result = "30e0W4";
                break;
            case 3:  // 自动
                result = "30e0W6";
                break;
        }
        return result;
    }

    /**
     * Display label for the current wind index; null outside 0 to 3.
     */
    public String getWindString() {
        String result = null;
        switch (wind) {
            case 0:
                result = "高风";
                break;
            case 1:
                result = "中风";
                break;
            case 2:
                result = "低风";
                break;
            case 3:  // 自动
                result = "自动风";
                break;
        }
        return result;
    }

    /**
     * Codes for mode indexes 0 to 3; other values return null, which the string builders write as
     * "null".
     */
    private String genModeCmd(int index) {
        String result = null;
        switch (index) {
            case 0:
                result = "30e0M1";
                break;
            case 1:
                result = "30e0M2";
                break;
            case 2:
                result = "30e0M3";
                break;
            case 3:
                result = "30e0M5";
                break;
        }
        return result;
    }

    /**
     * Display label for the current mode; null outside 0 to 3.
     */
    public String getModeString() {
        String result = null;
        switch (mode) {
            case 0:
                result = "自动模式";
                break;
            case 1:
                result = "制冷模式";
                break;
            case 2:
                result = "制热模式";
                break;
            case 3:
                result = "除湿模式";
                break;
        }
        return result;
    }

    /**
     * Called from the connection timer and from reConnect(); any exception, such as a refused
     * connection, propagates so the caller can count or log it.
     */
    public void buildSocketAndStartListen() throws Exception {
        Log.i(TAG, "buildSocketAndStartListen");
        // The constructor blocks until connected or fails; port 56800 is fixed.
        socket = new Socket(ip, 56800);
        in = socket.getInputStream();
        out = socket.getOutputStream();

        Log.i(TAG, "Local Socket has built");
        timeOutCounter = 0;
        // Must be reset because release() cleared it; otherwise the new reader loop would exit at
        // once and keep-alives would never be sent.
        cmdExecuting = true;
        if (isReadable()) {
            // The reader starts before the first keep-alive so the reply to it can be read.
            startListen();
        }
        if (isExecutable()) {
            sendKeepAlivePack();
        }
        // Listeners learn which unit came up from the mac extra.
        Intent i = new Intent();

        i.setAction(Constants.BROADCAST_ACTION_LOCAL_SOCKET_BUILD_SUCCESS);
        i.putExtra("mac", mac);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    /**
     * Restarts the keep-alive schedule: any previous timer is cancelled and the counter zeroed,
     * then the task runs at once and every 80 seconds.
     */
    public void sendKeepAlivePack() {
        if (timer != null) {
            timer.cancel();
            timeOutCounter = 0;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The reader resets the counter when a matching keep-alive reply arrives. Example
                // with no replies: ticks at 0, 80 and 160 s raise it to 1, 2 and 3, so the tick at
                // 240 s releases the link and broadcasts a refresh.
                if (timeOutCounter == 3) {
                    Log.i(TAG, "设备无响应");

                    release();
                    timeOutCounter = 0;
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Constants.BROADCAST_ACTION_REFRESH));

                    // Both the task and its timer are cancelled, but the rest of this run still
                    // executes below.
                    cancel();
                    timer.cancel();
                }
                try {
                    if (cmdExecuting) {
                        Log.i(TAG, "###KEEY-ALPACKIVE--LOCAL");
                        // Keep-alive command with serial 88; its reply comes back as a 24051
                        // frame.
                        exeCommand("20e0ZW,END", 88);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Counts every tick, whether or not the send happened.
                timeOutCounter++;
                Log.i(TAG, "timeOutCounter: " + timeOutCounter);
            }
        }, 0, 80000);
    }

    /**
     * Remote devices only broadcast so others rebuild the link. Local ones release and rebuild on
     * the calling thread and stay local; failures are only printed and leave them on the server
     * link.
     */
    public void reConnect() {
        Log.i(TAG, "reConnect");
        if (!isLocal) {
            Log.i(TAG, "reconnect remote socket...");
            Intent i = new Intent(Constants.BROADCAST_ACTION_REMOTE_SOCKET_RECONNECTED);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        } else {
            try {
                release();
                buildSocketAndStartListen();
                isLocal = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads frames on a new thread. The 4-byte big-endian header selects the type: 24051 carries
     * 64 more bytes (68 total); 10005 carries 76 bytes whose last 4 give the payload length. Other
     * headers consume nothing further. Each part is read whole. An IOException, or the end of the
     * stream, ends the loop and triggers reConnect(), unless release() closed the link.
     */
    private void startListen() {
        Log.i(TAG, "startListen");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag is checked only between frames, so a blocked read holds the thread
                    // until data arrives or the socket closes.
                    while (cmdExecuting) {

                        byte[] protocalNameBs = new byte[4];
                        int protocalNameLen = 0;
                        protocalNameLen = ByteUtil.readFully(in, protocalNameBs);
                        int protocalName = 0;
                        // If fewer than 4 bytes come back, the loop logs header 0 and reads again.
                        if (protocalNameLen == 4) {
                            protocalName = ByteUtil.bytes2IntBE(protocalNameBs);
                            Log.i(TAG, "Protocal-Name" + protocalName);

                            if (protocalName == 24051) {
                                byte[] protocalAllData = new byte[68];
                                byte[] protocalKeepliveData = new byte[64];
                                ByteUtil.readFully(in, protocalKeepliveData);
                                System.arraycopy(protocalNameBs, 0, protocalAllData, 0, 4);
                                System.arraycopy(protocalKeepliveData, 0, protocalAllData, 4, 64);
                                // Uses the sdk last created by exeCommand; the 68-byte buffer is
                                // the header followed by the body.
                                String result = sdk.parse_data(protocalAllData, protocalAllData.length);
                                protocalKeepliveData = null;
                                protocalAllData = null;
                                protocalNameBs = null;

                                Log.i(TAG, "-------------Keep alive data-----------: " + result);
                                // The parsed text is comma separated; it needs more than three
                                // fields, "ERROR_OK" in field 1 and this unit's mac in field 2
                                // before the keep-alive counter is reset.
                                if (result.startsWith("CLIENT_KEEP_ALIVE")) {
                                    String[] resultArray = result.split(",");
                                    if (resultArray.length > 3 && "ERROR_OK".equals(resultArray[1])) {
                                        String mc = resultArray[2];
                                        if (mc.equals(mac)) {
                                            timeOutCounter = 0;
                                        }
                                    }
                                }
                            }

                            if (protocalName == 10005) {
                                byte[] protocalStatusData = new byte[76];
                                // Body of a status frame; bytes 72 to 75 hold the big-endian
                                // payload length.
                                int protocalStatusLen = ByteUtil.readFully(in, protocalStatusData);

                                if (protocalStatusLen == 76) {
                                    byte[] dataLen = new byte[4];
                                    System.arraycopy(protocalStatusData, 72, dataLen, 0, 4);

                                    int dataPckSize = ByteUtil.bytes2IntBE(dataLen);
                                    dataLen = null;

                                    Log.i(TAG, "Protocal-Len" + dataPckSize);

                                    // Payloads over 50 are skipped unused. Example: length 20 gives
                                    // an sdk buffer of 80 + 20 = 100 bytes.
                                    if (dataPckSize <= 50 && dataPckSize >= 1) {
                                        byte[] dataBs = new byte[dataPckSize];
                                        ByteUtil.readFully(in, dataBs);
                                        // Layout handed to the sdk: bytes 0-3 header, 4-79 status
                                        // body, then the payload.
                                        byte[] allData = new byte[dataPckSize + 80];
                                        System.arraycopy(protocalNameBs, 0, allData, 0, 4);
                                        System.arraycopy(protocalStatusData, 0, allData, 4, 76);
                                        System.arraycopy(dataBs, 0, allData, 80, dataPckSize);
                                        dataBs = null;
                                        protocalStatusData = null;
                                        protocalNameBs = null;
                                        /** 解析返回的指令  */
                                        String result = sdk.parse_data(allData, allData.length);
                                        Log.i(TAG, "Protocal-data： " + result);
                                        Log.i(TAG, "Protocal-data-byte： " + uwtSdk.printHexString(allData));

                                        // Status and invalid results are forwarded unparsed as
                                        // EXTRA_DEV_STATUS.
                                        if (result.startsWith("STATUS") || result.startsWith("INVALID")) {
                                            Intent intent = new Intent(Constants.BROADCAST_ACTION_PROTOCAL_MESSAGE);
                                            intent.putExtra(Constants.EXTRA_DEV_STATUS, result);
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                        }

                                        if (result.startsWith("ALARM")) {
                                            // Field 1 is the reporting mac; fields from index 4
                                            // onward are alarm codes.
                                            String[] alarmArray = result.split(",");
                                            int len = alarmArray.length;
                                            Log.i(TAG, "Protocal-alarm len" + len);

                                            ContentResolver resolver = context.getContentResolver();
                                            boolean hasNewWarn = false;
                                            if (len >= 4) {
                                                for (int i = 4; i < len; i++) {
                                                    ContentValues values = new ContentValues();

                                                    // Each code is turned into text through
                                                    // context.getProperty; codes without text are
                                                    // skipped.
                                                    String alarmContent = context.getProperty(alarmArray[i]);
                                                    if (!TextUtils.isEmpty(alarmContent)) {
                                                        // A text already stored for that mac is not stored
                                                        // again, however old it is.
                                                        if (!hasAlarm(alarmContent, alarmArray[1])) {
                                                            hasNewWarn = true;
                                                            Log.w(TAG, "ALARM_CONTENT_LOCAL:" + alarmContent);
                                                            values.put("MESSAGECONTENT", alarmContent);
                                                            values.put("MESSAGETYPE", Notifier.NOTIFY_TYPE_WARN);
                                                            values.put("MESSAGEREAD", 0);
                                                            values.put("MAC", alarmArray[1]);
                                                            // Stored unread, as a warning, with a
                                                            // minute-precision timestamp.
                                                            values.put("MESSAGETIME", LogSdf.format(new Date()));
                                                            ContentUris.parseId(resolver.insert(HaierProvider.Message.CONTENT_URI, values));
                                                        }
                                                    }
                                                }
                                                // Broadcast when something new was stored, or when
                                                // the frame had exactly four fields and so carried
                                                // no codes.
                                                if (hasNewWarn || len == 4) {
                                                    Intent intent = new Intent(Constants.BROADCAST_ACTION_PROTOCAL_MESSAGE);
                                                    intent.putExtra(Constants.EXTRA_DEV_WARN, result);
                                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                                }

                                                try {
                                                    // Sent with serial 521 after every ALARM frame of
                                                    // four or more fields, even when nothing new was
                                                    // stored.
                                                    exeCommand("20e0ZX,END", 521);
                                                    Log.w(TAG, "local socket service warn stop");
                                                } catch (AppException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        }
                                        protocalStatusData = null;
                                    } else if (dataPckSize > 50) {
                                        // Oversized payloads are still read so the next header
                                        // starts at the right byte; lengths of 0 or below read
                                        // nothing more.
                                        ByteUtil.readFully(in, new byte[dataPckSize]);
                                    }
                                }
                            }
                        } else {
                            // protocalName stays 0 on this path, so the log shows 0.
                            Log.e(TAG, "Protocal-Name-Error-receive" + protocalName);
                        }
                    }
                } catch (IOException e) {
                    if (cmdExecuting) {
                        reConnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Looks up stored messages with the same mac and text; any match counts, read or not.
     */
    private boolean hasAlarm(String alarmContent, String mac) {
        boolean result = false;
        ContentResolver resolver = context.getContentResolver();
        String[] projections = new String[] {"MESSAGECONTENT"};
        String[] selections = new String[] {mac, alarmContent};
        Cursor cursor = resolver.query(HaierProvider.Message.CONTENT_URI, projections, "MAC=? AND MESSAGECONTENT=? ", selections, null);
        int count = cursor.getCount();

        cursor.close();
        if (count > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Acts only for local devices. It stops the listener loop, resets the backoff so the next
     * connect is immediate, cancels both timers and closes socket and streams. isLocal is cleared
     * last, so later calls do nothing, and the unit goes back to the server link; if a close
     * throws, isLocal stays true.
     */
    public void release() {
        Log.i(TAG, "release");
        if (isLocal) {
            // Cleared before the close so that the reader's failing read, caught in startListen,
            // does not call reConnect().
            cmdExecuting = false;
            delayTime = 0L;
            timeCalledTime = 0;
            if (connTimer != null) {
                connTimer.cancel();
                connTimer = null;
            }

            if (timer != null) {
                timer.cancel();
                timeOutCounter = 0;
            }

            // Closing the socket also unblocks the reader thread's pending read.
            try {
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
                isLocal = false;
                // Hands the unit back to the server connection through the application context.
                context.useServerLink(this);

            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Null and "0" both count as offline.
     */
    public boolean isOnline() {
        return "1".equals(online);
    }

    public void setHasReportedStatus() {
        reportedStatus = true;
    }

    @Override
    public String toString() {
        return "isOnline:" + isOnline() + "name:" + nickName + "mac:" + mac;
    }

    /**
     * Parsed as ((online or local) and executable) or virtual, so a virtual unit is operable with
     * no socket at all.
     */
    public boolean isCanOper() {
        Log.v(TAG, " isOnline(): " + isOnline() + " isLocal: " + isLocal + "isExecutable;" + isExecutable());
        return (isOnline() || isLocal) && isExecutable() || isVirtual;
    }

    public boolean hasReportedStatus() {
        return reportedStatus;
    }

    /**
     * Stores the flag as "1" or "0", the form isOnline compares.
     */
    public void setOnline(boolean b) {
        if (b) {
            this.online = "1";
        } else {
            this.online = "0";
        }
    }

    /**
     * Appends one timestamped line to a file named after the current minute, so each minute gets
     * its own file under the sdcard root; write errors are only printed.
     */
    static private void writeLogtoFile(String mylogtype, String tag, String text) {// 新建或打开日志文件
        Date nowtime = new Date();
        String needWriteFiel = LogSdf.format(nowtime);
        String needWriteMessage = LogSdf.format(nowtime) + " " + mylogtype + " " + tag + " " + text;
        File file = new File("/sdcard/", needWriteFiel + "Log.txt");
        try {
            FileWriter filerWriter = new FileWriter(file, true);//后面这个参数代表是不是要接上文件中原来的数据，不进行覆盖
            BufferedWriter bufWriter = new BufferedWriter(filerWriter);
            bufWriter.write(needWriteMessage);
            bufWriter.newLine();
            bufWriter.close();
            filerWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
