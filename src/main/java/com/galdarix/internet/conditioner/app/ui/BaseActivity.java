/*
 * Base for the app's screens: on create it binds the AppContext application, keeps the screen on
 * and runs the subclass hooks loadViewLayout, findViewById and processLogic in that fixed order.
 * Shared app state is saved on every pause and restored on every resume. The showMessage overloads
 * resolve string resources and funnel into two dialog builders that share myAlertDialog, so only
 * one such dialog is visible at a time.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.common.StringUtils;

public abstract class BaseActivity extends Activity {

    /**
     * Last dialog built by either builder method; the isShowing checks on it keep at most one of
     * these dialogs on screen.
     */
    public AlertDialog myAlertDialog; // /以下对话框设计..
    private static final String TAG = "BaseActivity";
    private AlertDialog.Builder builder;
    /**
     * Set in onCreate before initView, so subclasses can use it from all three hooks.
     */
    public AppContext app;
    protected Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the application class to be AppContext; any other class throws
        // ClassCastException here.
        app = (AppContext) getApplication();

        // 保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context = this;
        initView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Together with onResume, app-wide state is written on every pause and read back on every
        // resume, so changes made in one screen are seen by the next.
        app.storeGloableInfo();
    }

    /**
     * 初始化项目各项目资源.
     */
    private void initView() {

        // Layout must be set before views are looked up, and fields must be found before
        // processLogic uses them.
        loadViewLayout(); // 加载布局

        findViewById(); // 加载视图

        processLogic(); // 逻辑操作

    }

    /**
     * 名称：showMessage(...) 功能描述：等同于showMessage(),只是ID与内容方式不同 在此不作注释
     */

    public void showMessage(String title, int message) {
        // Resolves the message resource, then delegates to the string version.
        String newString = getResources().getString(message);
        showMessage(title, newString);
    }

    /**
     * 名称：showMessage(...) 功能描述：
     * 
     * @param title 弹出窗口的标题
     * @param message 显示的文字内容...
     */

    public void showMessage(String title, String message) {
        // If a dialog is already showing, the new message is dropped rather than stacked or
        // queued.
        if ((myAlertDialog == null) || (!myAlertDialog.isShowing())) {

            builder = new AlertDialog.Builder(this);

            // Back key and outside touches cannot close it; only the button does.
            builder.setCancelable(false);

            // Title
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }

            // Message
            builder.setMessage(message);

            // NegativeButton
            builder.setNegativeButton(R.string.confirm, null);

            myAlertDialog = builder.create();
            try {
                // Any exception from show() is ignored, so that message is simply not shown.
                myAlertDialog.show();
            } catch (Exception e) {

            }

        }
    }

    public void dissmissDialog() {
        // Only dismisses the dialog tracked in myAlertDialog.
        if (myAlertDialog != null && myAlertDialog.isShowing()) {
            myAlertDialog.dismiss();
        }
    }

    /**
     * 名称：showMessage(...) 功能描述：不显示标题
     * 
     * @param message 弹出窗口的文字内容...
     */

    public void showMessage(String message) {
        // An empty title fails the isEmpty check, so no title is set.
        showMessage("", message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.restoreGloableInfo();
    }

    /**
     * 名称：showMessage(...) 功能描述：具有执行按钮功能的消息框...
     * 
     * @param title
     * @param message
     * @param positiveButtonText 确定按钮显示的文字内容
     * @param positiveOnClickListener 确定按钮点击事件监听
     * @param negativeButtonText 取屏按钮显示的文字内容
     * @param negativeOnClickListener 取消按钮事件监听 备注：如果按钮的内容为空，按钮不显示
     */
    public void showMessage(String title, String message, String positiveButtonText,
            DialogInterface.OnClickListener positiveOnClickListener, String negativeButtonText,
            DialogInterface.OnClickListener negativeOnClickListener) {

        // Same single-dialog guard as the two-argument version.
        if ((myAlertDialog == null) || (!myAlertDialog.isShowing())) {

            builder = new AlertDialog.Builder(this);

            builder.setCancelable(false);

            // Title
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }

            // Message
            builder.setMessage(message);

            // PositiveButton
            if (!StringUtils.isEmpty(positiveButtonText)) {
                builder.setPositiveButton(positiveButtonText, positiveOnClickListener);
            }

            // NegativeButton
            if (!StringUtils.isEmpty(negativeButtonText)) {
                builder.setNegativeButton(negativeButtonText, negativeOnClickListener);
            }

            myAlertDialog = builder.create();
            try {
                myAlertDialog.show();
            } catch (Exception e) {

            }

        }
    }

    /**
     * 名称：showMessage(...) 功能描述：等同于showMessage(),只是ID与内容方式不同 在此不作注释
     */
    public void showMessage(Integer titleRes, int messageRes, Integer positiveButtonTextRes,
            DialogInterface.OnClickListener positiveOnClickListener, Integer negativeButtonTextRes,
            DialogInterface.OnClickListener negativeOnClickListener) {

        // Null resource ids become null strings: a null title is skipped by TextUtils.isEmpty, and
        // button texts go to the emptiness checks in the six-argument version.
        showMessage(
                (titleRes == null) ? null : getResources().getString(titleRes)
                , getResources().getString(messageRes)
                , (positiveButtonTextRes == null) ? null : getResources().getString(
                        positiveButtonTextRes)
                , positiveOnClickListener
                , (negativeButtonTextRes == null) ? null : getResources().getString(
                        negativeButtonTextRes)
                , negativeOnClickListener);
    }

    /**
     * 名称：showMessage(...) 功能描述：等同于showMessage(),只是ID与内容方式不同 在此不作注释
     * 
     */
    public void showMessage(int message) {
        String newString = getResources().getString(message);
        // Same as showMessage(String): empty title, resolved message.
        showMessage("", newString);
    }

    /**
     * 名称：findViewById() 功能描述：查找布局视图，在子类方法中实现。
     */
    protected abstract void findViewById();

    /**
     * 名称：loadViewLayout() 功能描述：加载布局，在子类方法中实现。
     */
    protected abstract void loadViewLayout();

    /**
     * 名称：processLogic() 功能描述：具体实现逻辑，在子类方法中实现。
     */
    protected abstract void processLogic();

}
