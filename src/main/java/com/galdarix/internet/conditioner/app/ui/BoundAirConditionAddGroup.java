/*
 * Lets the user type a new group name and returns it as a Group to the caller, without any server
 * request from the click path. The name is capped by a text watcher, and on confirm it must be
 * non-empty, differ from the default group's display name, and not match any name in
 * app.tempGroupList. A valid name is sent back with result code 10 and the screen closes. addGroup
 * instead creates the group through a change-class request with empty ids, stores the returned
 * class id and adds the group to app.gloableGroupList.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.Group;
import com.galdarix.internet.conditioner.app.common.StringUtils;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.util.ArrayList;

public class BoundAirConditionAddGroup extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "BoundAirConditionAddGroup";
    /**
     * 10 is not Activity.RESULT_OK (-1), so the caller must compare the result code against 10.
     */
    private static final int RESULT_CODE = 10;
    private Button mConfirm; // 提交修改结果按钮
    /**
     * One builder serves every alert here; each use overwrites title, message and button before
     * show().
     */
    private AlertDialog.Builder alert;
    private EditText groupName;
    private ImageView delete;
    private Button backButton;

   

    @Override
    protected void processLogic() {

        alert = new AlertDialog.Builder(context);
        mConfirm.setOnClickListener(this);
        backButton.setOnClickListener(this);
        delete.setOnClickListener(this);

        groupName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    delete.setVisibility(View.VISIBLE);
                    // On gaining focus the delete icon appears and the hint changes to white
                    // (0xffffffff) max-length text.
                    groupName.setHintTextColor(0xffffffff);
                    groupName.setHint(R.string.hint_max_input_text_size);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void findViewById() {

        mConfirm = (Button) findViewById(R.id.title_child_right);// 提交按键
        
        backButton = (Button) findViewById(R.id.title_child_left);
   
        groupName = (EditText) findViewById(R.id.bound_groupname);
        delete = (ImageView) findViewById(R.id.id_creategroup_delete);
        groupName.addTextChangedListener(new TextWatcher() {
            // Holds the text reference given before each edit, so the length check can read it
            // after the edit.
            private CharSequence temp;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                selectionStart = groupName.getSelectionStart();
                selectionEnd = groupName.getSelectionEnd();
                // When StringUtils.getWordCount of that text exceeds 10, the range from one before
                // the cursor to the selection end is deleted, undoing the last input, and the
                // shortened text is written back.
                if (StringUtils.getWordCount(temp.toString()) > 10) {
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionStart;
                    groupName.setText(s);
                    groupName.setSelection(tempSelection);
                    groupName.setTextKeepState(s);
                }
            }
        });
    }

    @Override
    protected void loadViewLayout() {

        setContentView(R.layout.layout_bound_creategroup);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.title_child_left:
                // 直接关闭界面,不提交
                finish();
                break;

            case R.id.title_child_right:
                String newFloorName = groupName.getText().toString();

                // An empty name only shows an alert whose button does nothing beyond closing it.
                if (newFloorName == null || newFloorName.equals("")) {

                    alert.setTitle("提示");
                    alert.setMessage("新添加组名不能为空！");
                    alert.setNegativeButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alert.show();
                } else {

                    // The default group's display name is rejected because elsewhere that name
                    // stands for the default group, which uses an empty name.
                    if (getString(R.string.default_group_name).equals(newFloorName)) {
                        groupName.setText("");
                        showMessage("提示",R.string.groupname_error);
                    } else {

                        Group group = new Group();
                        group.setGroupName(newFloorName);

                        // Created lazily so the duplicate check below never sees null.
                        if (app.tempGroupList == null) {
                            app.tempGroupList = new ArrayList<Group>();
                        }
                        boolean groupNameIsDouble = false;

                        // 检查组名是否重复
                        if (app.tempGroupList.size() > 0) {
                            // Exact, case-sensitive match; the first duplicate clears the field,
                            // shows a message and stops the scan.
                            for (Group group2 : app.tempGroupList) {
                                if (group.getGroupName().equals(group2.getGroupName())) {
                                    groupNameIsDouble = true;
                                    groupName.setText("");
                                    showMessage("提示", "组名重复");
                                    break;
                                }
                            }
                        }

                        if (!groupNameIsDouble) {
                            // 添加新组
                            Intent intent = new Intent();
                            intent.putExtra("group", group);
                            // The caller gets the Group under the "group" extra; it has a name but
                            // no id.
                            setResult(RESULT_CODE, intent);
                            finish();
                        }

                    }

                }

                break;

            case R.id.id_creategroup_delete:
                groupName.setText("");
                break;

            default:
                break;
        }

    }

    private void addGroup(final Group group, String session, String mac) {
        // Sends the change-class request with empty source and target ids and only the new name,
        // asking the server to create the group.
        RequestSender.sendChangeClass(this, session, mac, "", "", group.getGroupName(),
                new ReqDataTask.RequestInterface() {

                    @Override
                    public void onReqSuccess(InputStream result) {

                        try {

                            ArrayList<String> resultInfo = XMLParserUtil.parseChangeClass(result);
                            // The parsed list is read by position: 0 is the status, 1 the error
                            // text, 2 the new class id; a shorter list throws and lands in the
                            // catch below.
                            String resultStatus = resultInfo.get(0);
                            for (String string : resultInfo) {
                                Log.i(TAG, string);
                            }
                            if (resultStatus.equals("ERROR_OK")) {
                                String classid = resultInfo.get(2);
                                // 添加成功后,更新成员列表
                                group.setId(classid);
                                if (app.gloableGroupList == null) {
                                    app.gloableGroupList = new ArrayList<Group>();
                                }
                                app.gloableGroupList.add(group);
                                // Saves at once so the new group survives even before the next
                                // onPause.
                                app.storeGloableInfo();
                                // Closes without calling setResult, so the caller receives no
                                // group extra from this path.
                                finish();

                            } else {
                                // 添加失败,进给提示
                                alert.setTitle("提示");
                                alert.setMessage(resultInfo.get(1) + ","
                                        + "新增组失败,请检查网络或尝试重新提交");
                                alert.setNegativeButton("确定", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                alert.show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Request errors produce no message; the screen stays open.
                    @Override
                    public void onReqError(AppException e) {

                    }
                });
    }
}
