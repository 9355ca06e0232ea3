/*
 * Collects a user name and password, checks them on the device, submits a registration request and
 * then moves to the login screen. onClick validates in a fixed order: agreement checkbox, name,
 * password, confirmation. It then hands a User to sendRegist, whose success callback parses the
 * response on a worker thread into the shared registResult field and posts doRegister back through
 * handler. doRegister shows a dialog whose confirm button sends REGIST_OK to the same handler,
 * which opens LoginActivity with the last submitted name and password. loadViewLayout must run
 * before findViewById for the "userName" extra to be prefilled.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.RegistResult;
import com.galdarix.internet.conditioner.app.bean.User;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 注册界面
 * 
 */
public class RegistActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "RegistActivity";
    // 输入框
    private EditText regist_user, regist_pwd, regist_verify_pass;
    // 注册用户名、密码以及验证密码
    private String registName, registPwd, registVerifyPwd;
    /**
     * Used as a character class: find() in onClick reports a hit when any single character of the
     * input is in the set, so one space or one listed symbol anywhere rejects the whole name; the
     * password pattern below is the same set applied the same way.
     */
    private String VALID_USERNAME_REGEX = "[`~!@#$%^&*()+ =|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？-]";
    private String VALID_PASSWORD_REGEX = "[`~!@#$%^&*()+ =|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？-]";
    private static String EMAIL_REGEX = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
    private static String PHONE_REGEX = "1[3|4|5|8|9][0-9]{9}";
    private static String NUM_MATCH = "[0-9]+";
    // 是否阅读并同意免责声明
    private CheckBox regist_checked;
    // 免责声明
    private Button regist_agreement;
    // 注册按钮
    private Button btn_regist;
    // 跳转到登陆界面
    private TextView tv_login;
    // 注册信息返回实体类
    private RegistResult registResult;
    /**
     * Handled by handler; sent only from the confirm button of the registration-success dialog.
     */
    protected static final int REGIST_OK = 10;
    // 提示框
    private AlertDialog.Builder alert;

    /**
     * 界面处理消息
     */
    private Handler handler = new Handler() {
        // The handler is created as a field with no Looper argument, so it is bound to the thread
        // that builds the activity, the main thread; both the posted doRegister and REGIST_OK run
        // there.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 注册成功
            case REGIST_OK:
                // 跳转到登录界面
                Intent intentRes = new Intent(RegistActivity.this,
                        LoginActivity.class);
                intentRes.putExtra("from", RegistActivity.class
                        .getSimpleName());
                // registName and registPwd hold the values read at the last tap of the register
                // button, so the login screen receives exactly what was submitted.
                intentRes.putExtra("username", registName);
                intentRes.putExtra("password", registPwd);
                startActivity(intentRes);
                break;
            default:
                break;
            }
        };
    };

 
    @Override
    protected void processLogic() {
        setAllOnClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG,"RegistActivity onDestory");
    }

    @Override
    protected void findViewById() {
        regist_user = (EditText) findViewById(R.id.regist_user);
        regist_pwd = (EditText) findViewById(R.id.regist_pwd);
        regist_verify_pass = (EditText) findViewById(R.id.regist_verify_pass);

        regist_checked = (CheckBox) findViewById(R.id.regist_checked);
        regist_agreement = (Button) findViewById(R.id.regist_agreement);
        btn_regist = (Button) findViewById(R.id.btn_regist);
        tv_login = (TextView) findViewById(R.id.tv_login);
        
        // registName is null unless loadViewLayout has already read the extra; TextUtils.isEmpty
        // covers both null and empty, and setSelection puts the cursor after the prefilled text.
        if(!TextUtils.isEmpty(registName)){
            regist_user.setText(registName);
            regist_user.setSelection(registName.length());
        }

    }
    
    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.layout_regist);
        registName = getIntent().getStringExtra("userName");
    }
    
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.regist_agreement:
            // 阅读并同意免责声明
            Intent intent = new Intent(RegistActivity.this,
                    AgreementActivity.class);
            startActivity(intent);
            break;
        case R.id.btn_regist:
            // 若未阅读免责声明和同意
            if (!regist_checked.isChecked()) {
                showMessage("注册", "阅读并同意免责声明后才可以注册");
                break;
            }
            // 获取输入框数据
            registName = regist_user.getText().toString();
            registPwd = regist_pwd.getText().toString();
            registVerifyPwd = regist_verify_pass.getText().toString();

            // 校验用户名
            if (registName == null || "".equals(registName)) {
                showMessage(getString(R.string.prompt),"用户名必须填写才能完成注册");
                break;
            } else if(registName.trim().length()<3||registName.trim().length()>15){
                showMessage(getString(R.string.prompt),"用户名的长度为3~15位");
                break;
            } else {
                // 验证用户名：不能包含特殊字符
                Pattern p = Pattern.compile(VALID_USERNAME_REGEX);
                Matcher m = p.matcher(registName);
                if (m.find()) {
                    showMessage(getString(R.string.prompt), "用户名不能包含特殊字符");
                    break;
                }
            }

            if (registPwd == null || registPwd.equals("")) {
                showMessage(getString(R.string.prompt), "正确填写密码才能完成注册");
                break;
            } else {
                // 验证密码：1、不能包含特殊字符；2、长度为6~255位；3、两次输入一致
                Pattern p = Pattern.compile(VALID_PASSWORD_REGEX);
                Matcher m = p.matcher(registPwd);

                if (m.find()) {
                    showMessage(getString(R.string.prompt), "密码不能包含特殊字符");
                    break;
                } else if(registPwd.trim().length()<6||registPwd.trim().length()>255){
                    showMessage(getString(R.string.prompt), "密码的长度为6~255位");
                    break;
                } else {
                    // 若两次输入的密码不一致
                    if (!registPwd.equals(registVerifyPwd)) {
                        showMessage(getString(R.string.prompt), "两次输入密码不一致，请重新输入");
                        break;
                    }
                }
            }
     
            
            // 封装提交的数据参数
            User user = new User();
            user.setUser(registName);
            user.setPass(registPwd);
            // The user type is sent as the fixed string "1"; name and password are passed as
            // typed, not trimmed.
            user.setUsertype("1");

            sendRegist(user);
            break;
        case R.id.tv_login:
            // If a LoginActivity is already in the task, CLEAR_TOP returns to it by closing the
            // activities above it; finish() closes this screen in either case.
            Intent intent2 = new Intent(RegistActivity.this, LoginActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent2);
            finish();
            break;
        }

    }

    /**
     * 提交注册信息
     * 
     * @param user
     */
    private void sendRegist(User user) {
        // onReqSuccess does not parse inline: it starts a thread that reads the stream into
        // registResult, then posts doRegister to handler so the dialogs are built on the main
        // thread. If parsing throws, only the stack trace is printed and doRegister never runs.
        RequestSender.sendRegister(this, user, new ReqDataTask.RequestInterface() {
            
            @Override
            public void onReqSuccess(final InputStream result) {
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        try {
                            registResult = XMLParserUtil
                                    .getRegistResult(result);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    doRegister();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            
            @Override
            public void onReqError(AppException appException) {
                // Request failures are reported by the AppException's own toast; doRegister is not
                // reached.
                appException.makeToast(RegistActivity.this);
            }
        });
    }


    /**
     * 处理注册结果
     */
    private void doRegister() {

        // The keyboard is closed using the focused view's window token before either result dialog
        // is shown.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 关闭软键盘
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        // The global group list is cleared on every result, success or failure, before the result
        // is examined.
        app.gloableGroupList.clear();
        // 获取注册结果
        String error = registResult.getError();
        String error_info = registResult.getError_info();
        // 注册成功
        if ("ERROR_OK".equals(error)) {
            // 前往登录界面，并自动输入账号密码
            // 注册成功提示
            alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.prompt_title_rigister_success));
            alert.setMessage(getString(R.string.prompt_msg_register_success));
            alert.setPositiveButton(R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            Message msg = Message.obtain();
                            msg.what = REGIST_OK;
                            // Nothing leaves this screen until the user confirms; handleMessage
                            // then opens LoginActivity.
                            handler.sendMessage(msg);
                        }
                    });
            alert.show();

        } else {// 注册失败,提示出错信息
            alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.prompt);
            // error_info is appended to a fixed heading string; a null value would appear as the
            // text "null" through string concatenation.
            alert.setMessage(getString(R.string.warn_register_fail_head)
                    + error_info);
            alert.setNegativeButton(R.string.confirm, null);
            alert.show();
        }
    }

    /**
     * Only these three views get this activity as click listener; it must run after findViewById
     * has assigned them, as processLogic does.
     */
    public void setAllOnClick() {
        btn_regist.setOnClickListener(this);
        tv_login.setOnClickListener(this);
        regist_agreement.setOnClickListener(this);
    }

}
