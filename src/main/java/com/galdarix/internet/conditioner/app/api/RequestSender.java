/*
 * Builds XML request bodies for a remote web service and passes each one, with its target address,
 * to a request task. Each public method appends a fixed endpoint path to URL (or, for speech
 * recognition, to URL_VOICE_SERVER). It then writes an XML declaration and a root element whose
 * child tags are filled by string concatenation, and calls execute on a new ReqDataTask or
 * LoginReqDataTask with a two-element array of address then body. Most requests carry a session
 * string that the caller supplies. The class keeps no state between calls, and its methods return
 * nothing, so any outcome reaches the caller only through the ReqDataTask or the RequestInterface
 * it is given. Only some fields go through StringUtils.encodeString, and a few methods first check
 * free text with StringUtils.isValidXmlContent; bytesToHexString serves the speech request's
 * signature.
 */
package com.galdarix.internet.conditioner.app.api;

import android.content.Context;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.bean.Dev;
import com.galdarix.internet.conditioner.app.bean.SleepLine;
import com.galdarix.internet.conditioner.app.bean.User;
import com.galdarix.internet.conditioner.app.common.StringUtils;
import com.galdarix.internet.conditioner.app.common.TimeUtils;
import com.galdarix.internet.conditioner.app.ui.BaseActivity;
import com.img.utils.ImageBase64;
import com.itotem.loghandler.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;

public class RequestSender {
    /**
     * Log tag for most log calls in this class; sendTtyAsr logs under its own tag instead.
     */
    private static final String TAG = "RequestSender";
    /**
     * Appended after most tags so each element sits on its own line of the body; several methods
     * end their root closing tag without it.
     */
    private static final String NEXTLINE = "\n";
    public  final static String URL_SERVER = "http://iot.aircloud.example";
    public  final static int  URL_PORT = 80;
    public  final static String URL_SERVER_NAME = "/uhome/webservice/";
    /**
     * Resolves to URL_SERVER, a colon, the port 80 and "/uhome/webservice/", so endpoint paths are
     * appended without a leading slash: "userauth/login" yields
     * "…:80/uhome/webservice/userauth/login".
     */
    public  final static String URL = URL_SERVER + ":" + URL_PORT + URL_SERVER_NAME;
    
    /**
     * Base address used only by sendTtyAsr; it already ends in a slash, so the endpoint path is
     * concatenated directly after it.
     */
    public final static String URL_VOICE_SERVER = "http://voice.aircloud.example:6082/";
    
    /**
     * Read only in sendTtyAsr, where it is concatenated as-is into the text that is hashed with
     * SHA-256.
     */
    private static final String app_developer_id = "YOUR_APP_DEVELOPER_ID";
    /**
     * Read only in sendTtyAsr, where it is first hashed with MD5 and the hex digest, not the raw
     * value, goes into the signed text.
     */
    private static final String comm_passwd ="YOUR_COMM_PASSWORD";


    /**
     * Sends a registration request with user name, Base64 password, optional mobile and email, and
     * extra family-member fields when usertype is "2". user.getUsertype() must be non-null because
     * equals is called on it, and user.getPass() must be non-null for getBytes.
     */
    public static void sendRegister(Context ctx, User user, final ReqDataTask.RequestInterface reqInter) {
        String ADD = "userauth/register";//注册请求地址
        String URL_REGISTER = URL + ADD;
        String pass = user.getPass();
        // Encodes the platform-default bytes of the password with Commons Codec Base64 and wraps
        // them in a String, e.g. "abc" becomes "YWJj"; the server receives this text, not the
        // plain password.
        String ttyPass = new String(Base64.encodeBase64(pass.getBytes()));//对password进行Base64编码

        //拼接发送的内容
        StringBuilder registerInfo = new StringBuilder();
        // The XML declaration uses single quotes and is the first line of every body this class
        // builds.
        registerInfo.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        registerInfo.append("<register>").append(NEXTLINE);
        // User name and email pass through StringUtils.encodeString before insertion, while mobile
        // and the family-member fields below are inserted exactly as given.
        registerInfo.append("<user>" + StringUtils.encodeString(user.getUserName()) + "</user>").append(NEXTLINE);
        registerInfo.append("<pass>" + ttyPass + "</pass>").append(NEXTLINE);
        // A null mobile or email drops the whole element; an empty string still produces an empty
        // tag, since only null is tested.
        if (user.getMobile() != null) {
            registerInfo.append("<mobile>" + user.getMobile() + "</mobile>").append(NEXTLINE);//移动设备号
        }
        if (user.getEmail() != null) {
            registerInfo.append("<email>" + StringUtils.encodeString(user.getEmail()) + "</email>").append(NEXTLINE);//用户的邮箱
        }
        // Registration sends type 1, whereas sendLogin sends type 2 in the same position.
        registerInfo.append("<type>1</type>").append(NEXTLINE);
        // Only usertype "2" adds usertype, masteruser and checkmessage; any other value omits all
        // three elements.
        if (user.getUsertype().equals("2")) {
            registerInfo.append("<usertype>" + user.getUsertype() + "</usertype>").append(NEXTLINE);
            registerInfo.append("<masteruser>" + user.getMasteruser() + "</masteruser>").append(NEXTLINE);
            // checkmessage is sent in this branch even when null or empty, as an empty element, so
            // the element is always present when usertype is "2".
            if (user.getCheckmessage() != null && !user.getCheckmessage().equals("")) {
                registerInfo.append("<checkmessage>" + user.getCheckmessage() + "</checkmessage>").append(NEXTLINE);
            } else {
                registerInfo.append("<checkmessage></checkmessage>").append(NEXTLINE);
            }
        }
        // The flag element is a fixed literal, not taken from the User object.
        registerInfo.append("<flag>UNCHECK</flag>").append(NEXTLINE);
        registerInfo.append("</register>").append(NEXTLINE);
        // The third constructor argument here is true, and the progress text is given as a string
        // resource id; the log call below runs as soon as execute returns.
        new ReqDataTask(ctx, reqInter, true).setProgressMsg(R.string.string_msg_registering).execute(new String[]{URL_REGISTER, registerInfo.toString()}); // 使用异步线程发送信息传递过去
        Log.i(TAG, "sendRegister sent");
    }

    /**
     * Sends a login body and hands it to LoginReqDataTask rather than ReqDataTask, passing false
     * and the caller's TimeOut value straight to its constructor. The phone MAC comes from the
     * application context, so ctx.getApplicationContext() must be an AppContext or the cast throws
     * ClassCastException.
     */
    public static void sendLogin(Context ctx, User user, int TimeOut, final LoginReqDataTask.LoginRequestInterface reqInter) {
        String ADD = "userauth/login";//登录请求地址
        String URL_LOGIN = URL + ADD;
        String macAddress = ((AppContext) ctx.getApplicationContext()).getPhoneMac();
        String pass = user.getPass();
        // Same Base64 treatment as in sendRegister, so one password yields the same encoded text
        // in both requests.
        String ttyPass = new String(Base64.encodeBase64(pass.getBytes()));//对password进行Base64编码

        StringBuilder loginInfo = new StringBuilder();
        loginInfo.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        loginInfo.append("<login>").append(NEXTLINE);
        loginInfo.append("<user>" + StringUtils.encodeString(user.getUserName()) + "</user>").append(NEXTLINE);
        loginInfo.append("<pass>" + ttyPass + "</pass>").append(NEXTLINE);
        // Language and type are fixed literals; only user name, password, token and MAC vary per
        // call.
        loginInfo.append("<language>zh_CN</language>").append(NEXTLINE);
        loginInfo.append("<type>2</type>").append(NEXTLINE);
        // A null token is concatenated as the four letters "null", which is how Java string
        // concatenation renders null here and in every other tag built this way.
        loginInfo.append("<token>"+user.getToken()+"</token>").append(NEXTLINE);
        loginInfo.append("<mac>"+macAddress+"</mac>").append(NEXTLINE);
        loginInfo.append("</login>").append(NEXTLINE);

        new LoginReqDataTask(ctx, reqInter, false,TimeOut).execute(new String[]{URL_LOGIN, loginInfo.toString()}); // 使用异步线程发送信息传递过去
        Log.i(TAG, "sendLogin sent");
    }
    /**
     * Sends the session and token for logout with a resource-id progress message, then logs the
     * full body, including the session, after handing it to the task.
     */
    public static void sendLogout(Context ctx, String session,String token, final ReqDataTask.RequestInterface reqInter) {
        String ADD = "userauth/logout";// 请求地址
        String URL_LOGOUT = URL + ADD;
        StringBuilder logoutInfo = new StringBuilder();
        logoutInfo.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        logoutInfo.append("<logout_account>").append(NEXTLINE);
        logoutInfo.append("<session>" + session + "</session>").append(NEXTLINE);
        logoutInfo.append("<token>" + token + "</token>").append(NEXTLINE);
        logoutInfo.append("</logout_account>").append(NEXTLINE);
        new ReqDataTask(ctx, reqInter, true).setProgressMsg(R.string.string_msg_logouting).execute(new String[]{URL_LOGOUT, logoutInfo.toString()});
        Log.i(TAG, "logoutInfo.toString():" + logoutInfo.toString());
    }
    /**
     * Requests the device list for a session, passing false to ReqDataTask with no progress
     * message. The type literal 00000002 is the same value sendBoundDevice writes for a device's
     * type.
     */
    public static void getDeviceList(Context ctx, String session, final ReqDataTask.RequestInterface reqInter) {
        String ADD = "device/get_info";// 请求地址
        String URL_GETDEVICES = URL + ADD;
        StringBuilder getDevices = new StringBuilder();
        getDevices.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        getDevices.append("<get_dev>").append(NEXTLINE);
        getDevices.append("<session>" + session + "</session>").append(NEXTLINE);
        getDevices.append("<type>00000002</type>").append(NEXTLINE);
        getDevices.append("</get_dev>").append(NEXTLINE);
        new ReqDataTask(ctx, reqInter, false).execute(new String[]{URL_GETDEVICES, getDevices.toString()});
    }
    /**
     * Requests electric data for one device. start, end and step are inserted as strings
     * unchanged, so their format is fixed by the caller and not checked here.
     */
    public static void sendEnergyInfo(Context ctx, String session, String mac,String start, String end, String step, final ReqDataTask.RequestInterface reqInter) {
        String ADD = "electric/get_electric";// 请求地址
        String URL_GET_ELECTRIC = URL + ADD;
        StringBuilder getDevices = new StringBuilder();
        getDevices.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        getDevices.append("<get_uaircon_cloud_electric>").append(NEXTLINE);
        getDevices.append("<session>" + session + "</session>").append(NEXTLINE);
        getDevices.append("<mac>" + mac + "</mac>").append(NEXTLINE);
        getDevices.append("<start>" + start + "</start>").append(NEXTLINE);
        getDevices.append("<end>" + end + "</end>").append(NEXTLINE);
        getDevices.append("<step>" + step + "</step>").append(NEXTLINE);
        getDevices.append("</get_uaircon_cloud_electric>").append(NEXTLINE);
        new ReqDataTask(ctx, reqInter, true).execute(new String[]{URL_GET_ELECTRIC, getDevices.toString()});
    }
    /**
     * Requests weekly electric data for one device and a date string that is inserted unchanged.
     */
    public static void sendEnergyWeekInfo(Context ctx, String session, String mac, String date ,  final ReqDataTask.RequestInterface reqInter) {
        String ADD = "electric/get_electric_week";// 请求地址
        String URL_GET_ELECTRIC_WEEK = URL + ADD;
        StringBuilder getDevices = new StringBuilder();
        getDevices.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        getDevices.append("<get_electric_week>").append(NEXTLINE);
        getDevices.append("<session>" + session + "</session>").append(NEXTLINE);
        getDevices.append("<mac>" + mac + "</mac>").append(NEXTLINE);
        getDevices.append("<date>" + date + "</date>").append(NEXTLINE);
        getDevices.append("</get_electric_week>").append(NEXTLINE);
        new ReqDataTask(ctx, reqInter, true).execute(new String[]{URL_GET_ELECTRIC_WEEK, getDevices.toString()});
    }

    /**
     * Sends a session and a user id to the add_familyuser endpoint; userid is inserted without
     * encoding.
     */
    public static void addSubUser(Context ctx, String session, String userid, final ReqDataTask.RequestInterface reqInter) {
        String ADD = "familyauth/add_familyuser";// 请求地址
        String URL_ADDUSER = URL + ADD;
        StringBuilder getDevices = new StringBuilder();
        getDevices.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        getDevices.append("<add_familyuser>").append(NEXTLINE);
        getDevices.append("<session>" + session + "</session>").append(NEXTLINE);
        getDevices.append("<userid>" + userid + "</userid>").append(NEXTLINE);
        getDevices.append("</add_familyuser>").append(NEXTLINE);

        new ReqDataTask(ctx, reqInter, true).execute(new String[]{URL_ADDUSER, getDevices.toString()});
    }

    /**
     * Requests the family user list for the session; the body holds nothing but the session.
     */
    public static void getFamilyUser(Context ctx, String session, final ReqDataTask.RequestInterface reqInter) {
        String ADD = "familyauth/get_family_user";// 请求地址
        String URL_GETUSER = URL + ADD;
        StringBuilder getDevices = new StringBuilder();
        getDevices.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        getDevices.append("<get_family_user_info>").append(NEXTLINE);
        getDevices.append("<session>" + session + "</session>").append(NEXTLINE);
        getDevices.append("</get_family_user_info>").append(NEXTLINE);
        new ReqDataTask(ctx, reqInter, true).execute(new String[]{URL_GETUSER, getDevices.toString()});
    }

    /**
     * Requests main-function info for a device and a user; the body lists userid before mac.
     */
    public static void getDevMainFunc(Context ctx, String session, String mac, String userid, final ReqDataTask.RequestInterface reqInter) {
        String ADD = "familyauth/get_main_fun";// 请求地址
        String URL_GET_MAINFUNC = URL + ADD;
        StringBuilder getDevices = new StringBuilder();
        getDevices.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        getDevices.append("<get_main_fun_info>").append(NEXTLINE);
        getDevices.append("<session>" + session + "</session>").append(NEXTLINE);
        getDevices.append("<userid>" + userid + "</userid>").append(NEXTLINE);
        getDevices.append("<mac>" + mac + "</mac>").append(NEXTLINE);
        getDevices.append("</get_main_fun_info>").append(NEXTLINE);
        new ReqDataTask(ctx, reqInter, true).execute(new String[]{URL_GET_MAINFUNC, getDevices.toString()});
    }

    /**
     * Starts or stops functions on a device. isOpen selects both the endpoint path and the root
     * tag, and the two isOpen checks that write the opening and closing tags must stay in step or
     * the body will not be well-formed.
     */
    public static void sendOperMainFun(Context ctx, String session, String mac, String userid, String funId, boolean isOpen, final ReqDataTask.RequestInterface reqInter) {
        String ADD;
        if (isOpen) {
            ADD = "familyauth/start_main_fun";// 请求地址
        } else {
            ADD = "familyauth/stop_main_fun";// 请求地址
        }
        String URL_OPER_MAINFUNC = URL + ADD;
        StringBuilder getDevices = new StringBuilder();
        // 功能20e005总是与20e006一起发送
        String newFunId = funId;
        // String.replace rewrites every occurrence: "20e001,20e005" becomes
        // "20e001,20e005,20e006". A funId without 20e005 is sent unchanged, and one that already
        // lists 20e005,20e006 gains a second 20e006.
        if(funId.contains("20e005")){
        	newFunId = funId.replace("20e005", "20e005,20e006");
        }
        getDevices.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        if (isOpen)
            getDevices.append("<start_main_fun_info>").append(NEXTLINE);
        else
            getDevices.append("<stop_main_fun_info>").append(NEXTLINE);
        getDevices.append("<session>" + session + "</session>").append(NEXTLINE);
        getDevices.append("<userid>" + userid + "</userid>").append(NEXTLINE);
        getDevices.append("<mac>" + mac + "</mac>").append(NEXTLINE);
        // The possibly rewritten id list is sent as one comma-separated string inside a single
        // funid element.
        getDevices.append("<funid>" + newFunId + "</funid>").append(NEXTLINE);
        if (isOpen)
            getDevices.append("</start_main_fun_info>").append(NEXTLINE);
        else
            getDevices.append("</stop_main_fun_info>").append(NEXTLINE);
        new ReqDataTask(ctx, reqInter, true).execute(new String[]{URL_OPER_MAINFUNC, getDevices.toString()});
    }

    /**
     * 分配设备
     * @param ctx
     * @param session  session
     * @param mac   mac地址 要分配的设备
     * @param userId 被分配的用户的id
     * @param reqInter
     */
    public static void assignEquipment (Context ctx ,String session,String mac,String userId,final ReqDataTask.RequestInterface reqInter){
        // Uses the assign_authority add progress message, while unassignEquipment uses the
        // matching remove message with the same body layout.
        String ADD = "familyauth/assign_equipment";//请求地址
        String URL_ASSIGN = URL + ADD;
        StringBuilder getDevices = new StringBuilder();
        getDevices.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        getDevices.append("<assign_equipment_info>").append(NEXTLINE);
        getDevices.append("<session>" + session + "</session>").append(NEXTLINE);
        getDevices.append("<userid>"+userId+"</userid>").append(NEXTLINE);
        getDevices.append("<mac>"+mac+"</mac>").append(NEXTLINE);
        getDevices.append("</assign_equipment_info>").append(NEXTLINE);
        new ReqDataTask(ctx, reqInter, true).setProgressMsg(R.string.string_msg_assign_authority_loading_add).execute(new String[]{URL_ASSIGN, getDevices.toString()});
    }
    

    /**
     * 取消分配的设备
     * @param ctx
     * @param session  session
     * @param mac   mac地址 要取消分配的设备
     * @param userId 被分配的用户的id
     * @param reqInter
     */
    public static void unassignEquipment (Context ctx ,String session,String mac,String userId,final ReqDataTask.RequestInterface reqInter){
        // The body matches assignEquipment apart from the root tag and endpoint, so the two can be
        // changed together.
        String ADD = "familyauth/unassign_equipment";//请求地址
        String URL_UNASSIGN = URL + ADD;
        StringBuilder getDevices = new StringBuilder();
        getDevices.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        getDevices.append("<unassign_equipment_info>").append(NEXTLINE);
        getDevices.append("<session>" + session + "</session>").append(NEXTLINE);
        getDevices.append("<userid>"+userId+"</userid>").append(NEXTLINE);
        getDevices.append("<mac>"+mac+"</mac>").append(NEXTLINE);
        getDevices.append("</unassign_equipment_info>").append(NEXTLINE);
        new ReqDataTask(ctx, reqInter, true).setProgressMsg(R.string.string_msg_assign_authority_loading_remove).execute(new String[]{URL_UNASSIGN, getDevices.toString()});
    }
    
    /**
     * 发送获取消息推送信息的请求消息
     * @param ctx
     * @param session
     * @param reqInter
     */
    public static void sendMessageInfo(Context ctx ,String session,final ReqDataTask.RequestInterface reqInter){
        // Asks for messages not yet received for the session; the root tag is sent exactly as
        // written, so it must match what the server expects character for character.
        String ADD = "message_receive/message_not_receive";//请求地址
        String URL_MESSAGE_NOT_RECEIVE = URL + ADD;
        StringBuilder messInfo = new StringBuilder();
        messInfo.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        messInfo.append("<message_not_receiven_info>").append(NEXTLINE);
        messInfo.append("<session>" + session + "</session>").append(NEXTLINE);
        messInfo.append("</message_not_receiven_info>").append(NEXTLINE);
        // Passes false to ReqDataTask and sets no progress message.
        new ReqDataTask(ctx, reqInter, false).execute(new String[]{URL_MESSAGE_NOT_RECEIVE,messInfo.toString()});
    }
    /**
     * 设备绑定
     * @param ctx
     * @param session
     * @param dev
     * @param reqInter
     */
    public static void sendBoundDevice(Context ctx,String session,Dev dev,final ReqDataTask.RequestInterface reqInter){
        // Binds a device into a group. The group block comes first, then the device block with id,
        // name, fixed type, mname, province and city, all concatenated from the Dev object without
        // encoding.
        String ADD = "device/dev_bind";//设备绑定
        String URL_DEVICE_BIND = URL + ADD;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        sb.append("<dev_bind>").append(NEXTLINE);
        sb.append("<session>" + session + "</session>").append(NEXTLINE);
        sb.append("<class>").append(NEXTLINE);
        // A null or empty groupId is sent as an empty id element, so the class block always
        // contains an id tag.
        if(dev.groupId != null && !"".equals(dev.groupId)){
            sb.append("<id>" + dev.groupId + "</id>").append(NEXTLINE);
        }else{
            sb.append("<id></id>").append(NEXTLINE);
        }
        // groupName, name, mname, province and city are read as fields while the id uses getId(),
        // and any null field is written as "null".
        sb.append("<name>" + dev.groupName + "</name>").append(NEXTLINE);
        sb.append("</class>").append(NEXTLINE);
        sb.append("<dev>").append(NEXTLINE);
        sb.append("<id>" + dev.getId() + "</id>").append(NEXTLINE);
        sb.append("<name>" + dev.name + "</name>").append(NEXTLINE);
        sb.append("<type>00000002</type>").append(NEXTLINE);
        sb.append("<mname>" + dev.mname + "</mname>").append(NEXTLINE);
        sb.append("<province>" + dev.province + "</province>").append(NEXTLINE);
        sb.append("<city>" + dev.city + "</city>").append(NEXTLINE);
        sb.append("</dev>").append(NEXTLINE);
        sb.append("</dev_bind>").append(NEXTLINE);

        // Logs the complete body before sending, then passes false to ReqDataTask with no progress
        // message.
        Log.i(TAG,"sendBoundDevice-data:" + sb.toString());
        new ReqDataTask(ctx, reqInter, false).execute(new String[]{URL_DEVICE_BIND, sb.toString()});
    }
    /**
     * 设备解绑
     * @param ctx
     * @param session
     * @param mac
     * @param reqInter
     */
    public static void sendUnBindDevice(Context ctx,String session,String mac,final ReqDataTask.RequestInterface reqInter){
        // Unbinds one device by MAC; the body holds only session and mac.
        String ADD = "device/dev_unbind";
        String URL_DEVICE_UNBIND = URL + ADD;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        sb.append("<dev_unbind>").append(NEXTLINE);
        sb.append("<session>" + session + "</session>").append(NEXTLINE);
        sb.append("<mac>" + mac + "</mac>").append(NEXTLINE);
        sb.append("</dev_unbind>").append(NEXTLINE);
        new ReqDataTask(ctx, reqInter, true).execute(new String[]{URL_DEVICE_UNBIND, sb.toString()});
    }
    /**
     * 绑定设备设置分组信息
     * @param ctx
     * @param session
     * @param mac
     * @param before_id
     * @param after_id
     * @param after_name
     * @param reqInter
     */
    public static void sendChangeClass(Context ctx,String session,String mac,String before_id,String after_id,String after_name,final ReqDataTask.RequestInterface reqInter){
        // Moves a device from one group to another. before_id, after_id and after_name are
        // inserted raw, unlike sendChangeGroupName, which passes the new name through
        // StringUtils.encodeString.
        String ADD = "device/change_class";
        String URL_CHANCLASS = URL + ADD;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        sb.append("<change_class>").append(NEXTLINE);
        sb.append("<session>" + session + "</session>").append(NEXTLINE);
        sb.append("<mac>" + mac + "</mac>").append(NEXTLINE);
        sb.append("<before_id>" + before_id + "</before_id>").append(NEXTLINE);
        sb.append("<after_id>" + after_id + "</after_id>").append(NEXTLINE);
        sb.append("<after_name>" + after_name + "</after_name>").append(NEXTLINE);
        sb.append("</change_class>").append(NEXTLINE);
        new ReqDataTask(ctx, reqInter, true).execute(new String[]{URL_CHANCLASS, sb.toString()});
    }
    
    /**
     * <pre>
     * 更改分组名称
     * 
     * @param ctx
     * @param session
     * @param groupId
     * @param groupName
     * @param reqInter
     */
    public static void sendChangeGroupName(Context ctx,String session,
            String groupId,String groupName,final ReqDataTask.RequestInterface reqInter) {
        // Renames a group; only the name passes through StringUtils.encodeString, while the id is
        // inserted as given.
        String ADD = "device/change_classname";
        String URL_CHANCLASS = URL + ADD;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        sb.append("<change_classname>").append(NEXTLINE);
        sb.append("<session>" + session + "</session>").append(NEXTLINE);
        sb.append("<class>").append(NEXTLINE);
        sb.append("<id>" + groupId + "</id>").append(NEXTLINE);
        sb.append("<name>" + StringUtils.encodeString(groupName) + "</name>").append(NEXTLINE);
        sb.append("</class>").append(NEXTLINE);
        sb.append("</change_classname>").append(NEXTLINE);
        new ReqDataTask(ctx, reqInter, true).execute(new String[]{URL_CHANCLASS, sb.toString()});
    }
    
    /**
     * 用户更改密码
     * @param ctx
     * @param session
     * @param user
     * @param ori_pass
     * @param new_pass
     * @param reqInter
     */
    public static void sendChangePassword(Context ctx,String session,User user,String ori_pass,String new_pass,final ReqDataTask.RequestInterface reqInter){
        // Changes the password: both old and new values are Base64-encoded in the same way as at
        // login. User name and nickname are inserted raw here, whereas register and login encode
        // the user name.
        String ADD = "userauth/change_info";
        String URL_CHANGEPASS = URL + ADD;
        String pass_old = new String(Base64.encodeBase64(ori_pass.getBytes()));
        String pass_new = new String(Base64.encodeBase64(new_pass.getBytes()));
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        sb.append("<change_info>").append(NEXTLINE);
        sb.append("<session>" + session + "</session>").append(NEXTLINE);
        sb.append("<user>" + user.getUserName() + "</user>").append(NEXTLINE);
        sb.append("<nickname>" + user.getNickname() + "</nickname>").append(NEXTLINE);
        sb.append("<ori_pass>" + pass_old + "</ori_pass>").append(NEXTLINE);
        sb.append("<new_pass>" + pass_new + "</new_pass>").append(NEXTLINE);
        sb.append("</change_info>").append(NEXTLINE);
        new ReqDataTask(ctx, reqInter, true).execute(new String[]{URL_CHANGEPASS, sb.toString()});
    }
    /**
     * 获取用户信息
     * @param ctx
     * @param session
     * @param flag
     * @param reqInter
     */
    public static void sendGetUserInfo(Context ctx,String session,boolean flag, final ReqDataTask.RequestInterface reqInter){
        // Fetches user info, passing the caller's flag through as ReqDataTask's third argument.
        // The body is also printed to standard output after the task is started.
        String ADD = "userauth/get_info";
        String URL_GET_USER_INFO = URL + ADD;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        sb.append("<get_info>").append(NEXTLINE);
        sb.append("<session>" + session + "</session>").append(NEXTLINE);
        sb.append("</get_info>").append(NEXTLINE);
        new ReqDataTask(ctx, reqInter, flag).execute(new String[]{URL_GET_USER_INFO, sb.toString()});
        System.out.println(sb.toString());
    }
    /**
     * 请求获取睡眠曲线列表
     * @param ctx
     * @param session
     * @param reqInter
     */
    public static void sendGetSleepCurve(Context ctx,String session, final ReqDataTask.RequestInterface reqInter){
        // Requests the sleep curve list; the body contains only the session.
        String ADD = "sleepline/get_info";
        String URL_GET_SLEEP_CURVE = URL + ADD;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        sb.append("<get_uaircon_sleep_curve>").append(NEXTLINE);
        sb.append("<session>" + session + "</session>").append(NEXTLINE);
        sb.append("</get_uaircon_sleep_curve>").append(NEXTLINE);
        new ReqDataTask(ctx, reqInter, true).execute(new String[]{URL_GET_SLEEP_CURVE, sb.toString()});
    }
    /**
     * <pre>
     * 删除组
     * 
     * @param ctx
     * @param session
     * @param srcGroupId
     * @param reqInter
     */
    public static void removeGroup(Context ctx,String session,
            String srcGroupId,final ReqDataTask.RequestInterface reqInter){
        // Deletes a group by id, writing it into a classid element. The closing root tag has no
        // trailing newline, and the task gets false with an empty progress message.
        String ADD = "device/del_class";
        String URL_DEL_CLASS = URL + ADD;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        sb.append("<del_class>").append(NEXTLINE);
        sb.append("<session>" + session + "</session>").append(NEXTLINE);
        sb.append("<classid>" + srcGroupId + "</classid>").append(NEXTLINE);		
        sb.append("</del_class>");
        new ReqDataTask(ctx, reqInter, false).setProgressMsg("").execute(new String[]{URL_DEL_CLASS, sb.toString()});
    }
    /**
     * 请求添加睡眠曲线
     *
     * @param ctx
     * @param sleepLine
     */

    public static void sendAddSleepLine(Context ctx, String session, SleepLine sleepLine, final ReqDataTask.RequestInterface reqInter) {

        // A null sleepLine sends nothing and returns without touching reqInter. An invalid name
        // shows a prompt instead, which casts ctx to BaseActivity, so callers reaching that path
        // must pass a BaseActivity. Only the name is checked; data and week are inserted
        // unchecked.
        if (sleepLine != null) {
            if(!StringUtils.isValidXmlContent(sleepLine.getName())){
                ((BaseActivity)ctx).showMessage(ctx.getString(R.string.prompt), R.string.warn_sleep_name_contains_Illegal_character);
            }else{
                String ADD = "sleepline/add_sleep";
                String URL_ADD_SLEEP_LINE = URL + ADD;
                StringBuilder sb = new StringBuilder();
                sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
                sb.append("<add_uaircon_sleep_curve>").append(NEXTLINE);
                sb.append("<session>" + session + "</session>").append(NEXTLINE);
                sb.append("<curve>").append(NEXTLINE);
                sb.append("<name>" + sleepLine.getName() + "</name>").append(NEXTLINE);
                sb.append("<data>" + sleepLine.getData() + "</data>").append(NEXTLINE);
                sb.append("<week>" + sleepLine.getWeek() + "</week>").append(NEXTLINE);
                sb.append("</curve>").append(NEXTLINE);
                sb.append("</add_uaircon_sleep_curve>");
                // Here the progress message is a literal string rather than a resource id, so
                // setProgressMsg is called with both kinds of argument in this class.
                new ReqDataTask(ctx, reqInter, true).setProgressMsg("正在加载数据").execute(new String[]{URL_ADD_SLEEP_LINE, sb.toString()});
            }
        }
    }

    /**
     * Same null and name checks as sendAddSleepLine, including the BaseActivity cast on a bad
     * name. On success it also writes the curve id, so the server knows which curve the name, data
     * and week replace.
     */
    public static void sendUpdateSleepLine(Context ctx, String session, SleepLine sleepLine, final ReqDataTask.RequestInterface reqInter) {
        if (sleepLine != null) {
            if(!StringUtils.isValidXmlContent(sleepLine.getName())){
                ((BaseActivity)ctx).showMessage(ctx.getString(R.string.prompt), R.string.warn_sleep_name_contains_Illegal_character);
            }else{
                String ADD = "sleepline/update_sleep";
                String URL_UPDATE_SLEEP_LINE = URL + ADD;
                StringBuilder sb = new StringBuilder();
                sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
                sb.append("<update_uaircon_sleep_curve>").append(NEXTLINE);
                sb.append("<session>" + session + "</session>").append(NEXTLINE);
                sb.append("<curve>").append(NEXTLINE);
                sb.append("<id>" + sleepLine.getId() + "</id>").append(NEXTLINE);
                sb.append("<name>" + sleepLine.getName() + "</name>").append(NEXTLINE);
                sb.append("<data>" + sleepLine.getData() + "</data>").append(NEXTLINE);
                sb.append("<week>" + sleepLine.getWeek() + "</week>").append(NEXTLINE);
                sb.append("</curve>").append(NEXTLINE);
                sb.append("</update_uaircon_sleep_curve>");
                // Logs the full update body before the task is started.
                Log.i(TAG, sb.toString());
                new ReqDataTask(ctx, reqInter, true).setProgressMsg("数据提交中").execute(new String[]{URL_UPDATE_SLEEP_LINE, sb.toString()});
            }
        }
    }

    /**
     * Applies a sleep curve by class id and sleep id, with a literal progress message.
     */
    public static void sendExecuteSleepLine(Context ctx, String session, String classid, String sleepid, final ReqDataTask.RequestInterface reqInter) {
        String ADD = "sleepline/sleep_execute";
        String URL_EXECUTE_SLEEP_LINE = URL + ADD;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        sb.append("<execute_uaircon_sleep_curve>").append(NEXTLINE);
        sb.append("<session>" + session + "</session>").append(NEXTLINE);
        sb.append("<classid>" + classid + "</classid>").append(NEXTLINE);
        sb.append("<sleepid>" + sleepid + "</sleepid>").append(NEXTLINE);
        sb.append("</execute_uaircon_sleep_curve>");
        new ReqDataTask(ctx, reqInter, true).setProgressMsg("正在执行曲线,请稍后").execute(new String[]{URL_EXECUTE_SLEEP_LINE, sb.toString()});
    }

    /**
     * Posts to sleep_unexecute but builds the same sleep_unexec_by_mac body as
     * sendUnExecuteSleepLineByMac, so the two differ only in endpoint path.
     */
    public static void sendUnExecuteSleepLine(Context ctx, String session, String mac, String curve_id, final ReqDataTask.RequestInterface reqInter) {
        String ADD = "sleepline/sleep_unexecute";
        String URL_UNEXECUTE_SLEEP_LINE = URL + ADD;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        sb.append("<sleep_unexec_by_mac>").append(NEXTLINE);
        sb.append("<session>" + session + "</session>").append(NEXTLINE);
        sb.append("<mac>" + mac + "</mac>").append(NEXTLINE);
        sb.append("<curve_id>" + curve_id + "</curve_id>").append(NEXTLINE);
        sb.append("</sleep_unexec_by_mac>");
        new ReqDataTask(ctx, reqInter, true).setProgressMsg("正在取消曲线,请稍后").execute(new String[]{URL_UNEXECUTE_SLEEP_LINE, sb.toString()});
    }

    /**
     * Asks which curve is active for a device id. It passes false and an empty progress message,
     * and ends the root tag without a newline.
     */
    public static void sendGetExecuteSleepLine(Context ctx, String session, String device_id, final ReqDataTask.RequestInterface reqInter) {
        String ADD = "sleepline/get_active";
        String URL_GET_ACTIVE_SLEEP_LINE = URL + ADD;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        sb.append("<get_uaircon_sleep_curve_active>").append(NEXTLINE);
        sb.append("<session>" + session + "</session>").append(NEXTLINE);
        sb.append("<device_id>" + device_id + "</device_id>").append(NEXTLINE);
        sb.append("</get_uaircon_sleep_curve_active>");
        new ReqDataTask(ctx, reqInter, false).setProgressMsg("").execute(new String[]{URL_GET_ACTIVE_SLEEP_LINE, sb.toString()});
    }

    /**
     * 获取设备扩展信息
     *
     * @param ctx
     * @param session
     * @param maclist
     * @param type
     * @param reqInter
     */
    public static void sendGetExtra(final Context ctx, String session, String maclist, String type, final ReqDataTask.RequestInterface reqInter) {
        // maclist goes into a single mac element unchanged, so joining several MACs into one
        // string is left to the caller. type is likewise passed through as text.
        String ADD = "air/get_extra";
        String URL_GET_EXTRA = URL + ADD;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        sb.append("<get_extra>").append(NEXTLINE);
        sb.append("<session>" + session + "</session>").append(NEXTLINE);
        sb.append("<mac>" + maclist + "</mac>").append(NEXTLINE);
        sb.append("<type>" + type + "</type>").append(NEXTLINE);
        sb.append("</get_extra>");
        new ReqDataTask(ctx, reqInter, false).execute(new String[]{URL_GET_EXTRA, sb.toString()});
    }

    /**
     * 自动设置
     *
     * @param ctx
     */
    public static void sendAutoSet(final Context ctx, String session, String classid, int id, String mac, final ReqDataTask.RequestInterface reqInter) {
        // Requests automatic air settings. The body carries session, classid and mac, and the
        // progress text is the air_control_loading resource.
        String ADD = "air/auto_set";
        String URL_AUTO_SET = URL + ADD;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        sb.append("<air_auto_setting>").append(NEXTLINE);
        sb.append("<session>" + session + "</session>").append(NEXTLINE);
        sb.append("<classid>" + classid + "</classid>").append(NEXTLINE);
        sb.append("<mac>" + mac + "</mac>").append(NEXTLINE);
        sb.append("</air_auto_setting>");
        new ReqDataTask(ctx, reqInter, true).setProgressMsg(R.string.air_control_loading).execute(new String[]{URL_AUTO_SET, sb.toString()});
    }

    /**
     * Fetches curves for a device by MAC, passing isdev through as ReqDataTask's third argument.
     * The body is logged after the task is started.
     */
    public static void sendGetExecuteSleepLineFromMAC(final Context ctx, boolean isdev, String session, String mac, final ReqDataTask.RequestInterface reqInter) {
        String ADD = "sleepline/sleep_select";
        String URL_GET_SLEEP_LINE_FROM_MAC = URL + ADD;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        sb.append("<sleep_select>").append(NEXTLINE);
        sb.append("<session>" + session + "</session>").append(NEXTLINE);
        sb.append("<mac>" + mac + "</mac>").append(NEXTLINE);
        sb.append("</sleep_select>");
        new ReqDataTask(ctx, reqInter, isdev).setProgressMsg("数据加载中").execute(new String[] { URL_GET_SLEEP_LINE_FROM_MAC, sb.toString() });
        Log.i(TAG, "sendGetExecuteSleepLineFromMAC: " + sb.toString());
    }
    /** 
     * 获取运行的设备状态 
     *
     * @param ctx
     * @param session
     * @param mac
     * @param reqInter
     */
    public static void sendGetActiveInfo(final Context ctx,String session,String mac,final ReqDataTask.RequestInterface reqInter){
        // Requests the active info for one device by MAC, with a literal progress message.
        String ADD = "device/get_active_info";
        String URL_GET_ACTIVE_INFO = URL + ADD;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        sb.append("<get_active_info>").append(NEXTLINE);
        sb.append("<session>" + session + "</session>").append(NEXTLINE);
        sb.append("<mac>" + mac + "</mac>").append(NEXTLINE);
        sb.append("</get_active_info>");
        new ReqDataTask(ctx, reqInter, true).setProgressMsg("正在获取曲线数据").execute(new String[] { URL_GET_ACTIVE_INFO, sb.toString() });
    }
    /**
     * The body is identical to sendUnExecuteSleepLine's; this variant posts to the
     * sleep_unexec_by_mac path, matching the root tag.
     */
    public static void sendUnExecuteSleepLineByMac(Context ctx, String session, String mac, String curve_id, final ReqDataTask.RequestInterface reqInter) {
        String ADD = "sleepline/sleep_unexec_by_mac";
        String URL_UNEXECUTE_SLEEP_LINE = URL + ADD;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        sb.append("<sleep_unexec_by_mac>").append(NEXTLINE);
        sb.append("<session>" + session + "</session>").append(NEXTLINE);
        sb.append("<mac>" + mac + "</mac>").append(NEXTLINE);
        sb.append("<curve_id>" + curve_id + "</curve_id>").append(NEXTLINE);
        sb.append("</sleep_unexec_by_mac>");
        new ReqDataTask(ctx, reqInter, true).setProgressMsg("正在取消曲线,请稍后").execute(new String[]{URL_UNEXECUTE_SLEEP_LINE, sb.toString()});
    }

    /**
     * Applies a curve to one device by MAC and curve id, and logs the body before starting the
     * task.
     */
    public static void sendExecuteSleepLineByMac(Context ctx, String session, String mac, String curve_id, final ReqDataTask.RequestInterface reqInter) {
        String ADD = "sleepline/sleep_exec_by_mac";
        String URL_EXECUTE_SLEEP_LINE = URL + ADD;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        sb.append("<sleep_exec_by_mac>").append(NEXTLINE);
        sb.append("<session>" + session + "</session>").append(NEXTLINE);
        sb.append("<mac>" + mac + "</mac>").append(NEXTLINE);
        sb.append("<curve_id>" + curve_id + "</curve_id>").append(NEXTLINE);
        sb.append("</sleep_exec_by_mac>");
        Log.i(TAG, sb.toString());
        new ReqDataTask(ctx, reqInter, true).setProgressMsg("正在执行曲线,请稍后").execute(new String[]{URL_EXECUTE_SLEEP_LINE, sb.toString()});
    }
    /**
     * 删除睡眠曲线
     * @param ctx
     * @param session
     * @param curve_id
     * @param reqInter
     */
    public static void sendDeleteSleepLine(final Context ctx, String session, String curve_id, final ReqDataTask.RequestInterface reqInter) {
        // Deletes one sleep curve by id, with a literal progress message.
        String ADD = "sleepline/del_sleep";
        String URL_DELETE_SLEEP_LINE = URL + ADD;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        sb.append("<delete_uaircon_sleep_curve>").append(NEXTLINE);
        sb.append("<session>" + session + "</session>").append(NEXTLINE);
        sb.append("<curve_id>" + curve_id + "</curve_id>").append(NEXTLINE);
        sb.append("</delete_uaircon_sleep_curve>");
        new ReqDataTask(ctx, reqInter, true).setProgressMsg("正在删除曲线,请稍后").execute(new String[]{URL_DELETE_SLEEP_LINE, sb.toString()});
    }

    /**
     * Province and city ids are ints turned into decimal text by concatenation, e.g. 11 becomes
     * "11". The request passes false with no progress message.
     */
    public static void sendChangeCity(final Context ctx, String session, String mac, int provinceID, int cityID, final ReqDataTask.RequestInterface reqInter) {
        String ADD = "device/change_city";
        String URL_CHANGE_CITY = URL + ADD;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        sb.append("<change_city>").append(NEXTLINE);
        sb.append("<session>" + session + "</session>").append(NEXTLINE);
        sb.append("<mac>" + mac + "</mac>").append(NEXTLINE);
        sb.append("<province>" + provinceID + "</province>").append(NEXTLINE);
        sb.append("<city>" + cityID + "</city>").append(NEXTLINE);
        sb.append("</change_city>");
        new ReqDataTask(ctx, reqInter, false).execute(new String[]{URL_CHANGE_CITY, sb.toString()});
    }
    
    /**
     * Asks for app update data. The app id is the fixed literal A1 and is written before the
     * session, the reverse of sendUpdatelog's order.
     */
    public static void sendUpdateApp(Context ctx, String session ,final ReqDataTask.RequestInterface reqInter){
    	String ADD = "AppUpdateService/getApp";
    	String URL_UPDATE_APP = URL + ADD;
    	StringBuilder sb = new StringBuilder();
    	sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
    	sb.append("<get_app>").append(NEXTLINE);
    	sb.append("<appid>A1</appid>").append(NEXTLINE);
    	sb.append("<session>" + session + "</session>").append(NEXTLINE);
    	sb.append("</get_app>");
    	new ReqDataTask(ctx, reqInter, false).execute(new String[]{URL_UPDATE_APP, sb.toString()});
    }
    
    /**
     * 语义识别请求
     * tty_pass = SHA-256(tty + MD5(comm_passwd)的十六进制串 + app_developer_id + 当前时间)
     */
    public static void sendTtyAsr(final Context ctx, String tty,String asr_text,final ReqDataTask.RequestInterface reqInter){
        // Sends recognised speech text to the voice server. The signature is built in this order:
        // hex of the MD5 of comm_passwd, then tty, that hex, app_developer_id and
        // TimeUtils.getDateFormat() concatenated in that order, then the SHA-256 of that text
        // turned into hex.
        String ADD = "haierubic/semanticrecognization";
        String URL_TTY_ASR = URL_VOICE_SERVER + ADD;
        byte [] digest = null;
        try{
            // MD5 yields 16 bytes, so hexPassStr is 32 lowercase hex characters.
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digest = digester.digest(comm_passwd.getBytes());
            String hexPassStr = bytesToHexString(digest);
            String data = tty+hexPassStr+app_developer_id+TimeUtils.getDateFormat();
            // The same digester variable is reassigned to SHA-256; its 32-byte result becomes a
            // 64-character hex string in tty_pass.
            digester = MessageDigest.getInstance("SHA-256");
            digest = digester.digest(data.getBytes());
        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();
        bytesToHexString(digest);
        sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
        sb.append("<tty_asr>").append(NEXTLINE);
        sb.append("<tty>" + tty + "</tty>").append(NEXTLINE);
        // tty_pass carries the hex of the SHA-256 digest from the try block.
        sb.append("<tty_pass>" + bytesToHexString(digest) + "</tty_pass>").append(NEXTLINE);
        // getDateFormat() is called again here rather than reusing the value from the signature
        // step.
        sb.append("<tty_dt>" + TimeUtils.getDateFormat() + "</tty_dt>").append(NEXTLINE);
        // proto_ver, bus_type and dev_type are fixed literals; only tty, the signature, the time
        // and asr_text vary per call.
        sb.append("<proto_ver>0.0.4</proto_ver>").append(NEXTLINE);
        sb.append("<asr_text>" + asr_text + "</asr_text>").append(NEXTLINE);
        sb.append("<bus_type>BUS_ZNYYKT</bus_type>").append(NEXTLINE);
        sb.append("<dev_type>DEV_AC</dev_type>").append(NEXTLINE);
        sb.append("</tty_asr>");
        new ReqDataTask(ctx, reqInter, true).execute(new String[]{URL_TTY_ASR, sb.toString()});
        // Logs under its own tag and records only the recognised text, not the signature.
        Log.i("VoiceAsr", "asr_text:"+asr_text);
    }

    /**
     * Reports an installed app version. It reuses the get_app root tag of sendUpdateApp, adds
     * appversion and posts to the setupdatelog path.
     */
    public static void sendUpdatelog(Context ctx, String session ,String appversion,final ReqDataTask.RequestInterface reqInter){
    	String ADD = "AppUpdateService/setupdatelog";
    	String URL_UPDATELOG = URL + ADD;
    	StringBuilder sb = new StringBuilder();
    	sb.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
    	sb.append("<get_app>").append(NEXTLINE);
    	sb.append("<session>" + session + "</session>").append(NEXTLINE);
    	sb.append("<appid>A1</appid>").append(NEXTLINE);
    	sb.append("<appversion>" + appversion + "</appversion>").append(NEXTLINE);
    	sb.append("</get_app>");
    	new ReqDataTask(ctx, reqInter, false).execute(new String[]{URL_UPDATELOG, sb.toString()});
    }
    
    /**
     * Sends feedback text with optional pictures. Invalid text shows a prompt through a cast to
     * BaseActivity and sends nothing, so ctx must be a BaseActivity on that path.
     */
    public static void sndSuggestion(Context ctx, String session, String msgContent, ArrayList<String> pictureList ,final ReqDataTask.RequestInterface reqInter) {
    	if(!StringUtils.isValidXmlContent(msgContent)){
    	        ((BaseActivity)ctx).showMessage(ctx.getString(R.string.prompt), R.string.warn_feedback_contains_Illegal_character);
    	}else{
	        String ADD = "suggestion/send_suggestion";// 请求地址
	        String URL_SEND_SUGGESTION = URL + ADD;
	        StringBuilder getDevices = new StringBuilder();
	        getDevices.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
	        getDevices.append("<send_suggestion>").append(NEXTLINE);
	        getDevices.append("<session>" + session + "</session>").append(NEXTLINE);
	        getDevices.append("<suggestion_content>" + msgContent + "</suggestion_content>").append(NEXTLINE);
	        // A null or empty list adds no picture nodes. Otherwise each entry is converted in
	        // list order and wrapped in its own suggestion_pic_node, so three paths produce three
	        // nodes.
	        if (pictureList != null) {
	            int size = pictureList.size();
	            if (size > 0) {
	                for (int i = 0; i < size; i++) {
	                    // Each list entry is passed to ImageBase64.GetImageBase64Str, and its
	                    // result is inserted unchecked between newline-separated pic_base64 tags.
	                    String picBase64 = ImageBase64.GetImageBase64Str(pictureList.get(i));
	                    getDevices.append("<suggestion_pic_node>").append(NEXTLINE);
	                    getDevices.append("<pic_base64>").append(NEXTLINE);
	                    getDevices.append(picBase64).append(NEXTLINE);
	                    getDevices.append("</pic_base64>").append(NEXTLINE);
	                    getDevices.append("</suggestion_pic_node>").append(NEXTLINE);
	                }
	            }
	        }
	        getDevices.append("</send_suggestion>").append(NEXTLINE);
	        new ReqDataTask(ctx, reqInter, true).execute(new String[]{URL_SEND_SUGGESTION, getDevices.toString()});
    	}
    }
    /**
     * Fetches feedback replies for the session; the body holds only the session.
     */
    public static void getFeedBackMsg(Context ctx, String session,final ReqDataTask.RequestInterface reqInter){
    	String ADD = "suggestion/get_feedback";// 请求地址
    	String URL_GET_FEEDBACK = URL + ADD;
    	StringBuilder getDevices = new StringBuilder();
    	getDevices.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
    	getDevices.append("<get_feedback>").append(NEXTLINE);
    	getDevices.append("<session>" + session + "</session>").append(NEXTLINE);
    	getDevices.append("</get_feedback>").append(NEXTLINE);
    	new ReqDataTask(ctx, reqInter, true).execute(new String[]{URL_GET_FEEDBACK, getDevices.toString()});
    }
    
    /**
     * Requests one feedback picture by its pic_url string, passing false with no progress message.
     */
    public static void getFeedBackPicture(Context ctx, String session, String picUrl,final ReqDataTask.RequestInterface reqInter){
    	String ADD = "suggestion/get_suggestion_pic";// 请求地址
    	String URL_GET_SUGGESTION_PIC = URL + ADD;
    	StringBuilder getDevices = new StringBuilder();
    	getDevices.append("<?xml version='1.0' encoding='UTF-8'?>").append(NEXTLINE);
    	getDevices.append("<get_suggestion_pic>").append(NEXTLINE);
    	getDevices.append("<session>" + session + "</session>").append(NEXTLINE);
    	getDevices.append("<pic_url>"+ picUrl +"</pic_url>").append(NEXTLINE);
    	getDevices.append("</get_suggestion_pic>").append(NEXTLINE);
    	new ReqDataTask(ctx, reqInter, false).execute(new String[]{URL_GET_SUGGESTION_PIC, getDevices.toString()});
    }

    /**
     * Turns each byte into two lowercase hex digits, so the result is twice the array length. The
     * array must be non-null because its length is read directly.
     */
    private static String bytesToHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for(int i=0; i<bytes.length; i++) {
            // Masking with 0xFF maps the signed byte to 0–255, so byte -1 becomes 255 and then
            // "ff" instead of a negative hex string.
            String hex = Integer.toHexString(0xFF & bytes[i]);
            // Single-digit values get a leading zero: byte 10 gives "a", which becomes "0a",
            // keeping every byte exactly two characters wide.
            if(hex.length()==1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }


}
