/*
 * Password change screen: the user enters the old password and the new one twice, and the title's
 * right button validates and submits them. All three fields are trimmed and must be non-empty, and
 * the two new entries must match, before RequestSender.sendChangePassword is called with the
 * session and current user. On an ERROR_OK reply the new password is written to the in-memory
 * user, to shared preferences and to remembered accounts in the content provider, and confirming
 * the success dialog closes the screen. Other replies show the server's message. One
 * AlertDialog.Builder is reused for every prompt.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;
import com.galdarix.internet.conditioner.app.dao.HaierProvider;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;

public class SetUserChangePwd extends BaseActivity implements View.OnClickListener{
	private Button mLeftButton;
	private Button mConfirm;
	private EditText mOldPwd;
	private EditText mNewPwd;
    private EditText mNewPwd_Again;
    /**
     * Created once in processLogic and reused. Each prompt sets the title, message and negative
     * button again, so no text from an earlier prompt carries into the next.
     */
    private AlertDialog.Builder alert;
    private final static String TAG = "SetUserChangePwd";

    /**
     * 进行逻辑处理
     */
    @Override
    protected void processLogic() {
        mLeftButton.setOnClickListener(this);
        mConfirm.setOnClickListener(this);
        alert = new AlertDialog.Builder(this);
    }

    /**
     * 初始化视图控件
     */
    @Override
    protected void findViewById() {
        mLeftButton = (Button) findViewById(R.id.title_child_left);
        mConfirm = (Button) findViewById(R.id.title_child_right);
        mOldPwd = (EditText) findViewById(R.id.change_pwd_oldpwd);
        mNewPwd = (EditText) findViewById(R.id.change_pwd_newpwd);
        mNewPwd_Again = (EditText) findViewById(R.id.change_pwd_newpwd_again);
    }

    /**
     * 加载布局文件
     */
    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.layout_setting_user_changepwd);
    }

	/**
	 * View 点击回调方法
	 */
	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_child_left:
                this.finish();
                break;
            case R.id.title_child_right:
                // Because of trimming, a field of only spaces counts as empty and is rejected
                // below, and surrounding spaces are never sent.
                String old_pwd = mOldPwd.getText().toString().trim();
                String new_pwd = mNewPwd.getText().toString().trim();
                String new_pwd_again = mNewPwd_Again.getText().toString().trim();
                Log.i(TAG, "change password requested");
                if ((null != old_pwd && !old_pwd.equals(""))
                        && (null != new_pwd && !new_pwd.equals(""))
                        && (null != new_pwd_again && !new_pwd_again.equals(""))) {
                    // Example: new entries abcd and abce pass the empty check but differ, so only
                    // the mismatch dialog is shown and no request is sent.
                    if (!new_pwd.equals(new_pwd_again)) {
                        alert.setTitle("提示");
                        alert.setMessage("两次密码不一致！");
                        alert.setNegativeButton("确认",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        alert.show();
                    } else {
                        RequestSender.sendChangePassword(this, app.loginInfo.getSession(), app.user, old_pwd, new_pwd,
                                new ReqDataTask.RequestInterface() {

                                    @Override
                                    public void onReqSuccess(InputStream result) {
                                        try {
                                            // The parsed list carries the status code at index 0
                                            // and, when that is not ERROR_OK, the message to
                                            // display at index 1.
                                            ArrayList<String> changeBackInfo = XMLParserUtil.parseChangePassword(result);
                                            if (changeBackInfo.get(0).equals(
                                                    "ERROR_OK")) {
                                                // The in-memory user and the saved last password are
                                                // updated before the dialog appears, so both already
                                                // hold the new value even if the dialog is never
                                                // confirmed.
                                                app.user.setPass(new_pwd);
                                                SharedPreferencesUtil.getInstance(context).saveLastPassWord(new_pwd);
                                                // 记住的密码也改为新密码，以便自动登录
                                                ContentValues remembered = new ContentValues();
                                                // The provider's password column holds the Base64 of
                                                // the platform default charset bytes; for example
                                                // abc is stored as YWJj.
                                                remembered.put("password", new String(Base64.encodeBase64(new_pwd.getBytes())));
                                                // The where clause matches the username
                                                // case-insensitively and skips rows whose password
                                                // is empty. Only accounts that already had a
                                                // remembered password get the new one; an account
                                                // saved without a password stays without one.
                                                getContentResolver().update(HaierProvider.User.CONTENT_URI, remembered,
                                                        "lower(username)=? and password<>?",
                                                        new String[] { app.user.getUserName().toLowerCase(), "" });
                                                // 修改成功后，返回上一个窗口
                                                alert.setTitle("提示");
                                                alert.setMessage("修改密码成功！");
                                                alert.setNegativeButton("确定",
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                // The screen closes only from this button, so it
                                                                // stays open until the success dialog is confirmed.
                                                                SetUserChangePwd.this.finish();
                                                            }
                                                        });
                                                alert.show();
                                            } else {
                                                alert.setTitle("提示");
                                                alert.setMessage(changeBackInfo.get(1));
                                                alert.setNegativeButton("确定",
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {

                                                            }
                                                        });
                                                alert.show();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onReqError(AppException e) {

                                    }
                                });
                    }

                } else {
                    // Reached when any of the three trimmed fields is empty; no request is sent.
                    alert.setTitle("出错了！");
                    alert.setMessage("请输入必要的信息！");
                    alert.setNegativeButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.show();
                }

                break;
        }
	}
}
