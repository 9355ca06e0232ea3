/*
 * Shows every group in app.gloableGroupList for one device passed in the "dev" extra, marking the
 * device's current group with a hook icon. Tapping an unmarked row sends a change-class request,
 * and on success the local group id, the app-wide group data, the device's group name and the
 * hooks are all updated. The trailing "添加+" row opens AddNewAirGroup; a name returned from it is
 * appended to the global list with an empty id and the rows are rebuilt. srcGroupId tracks the
 * device's current group throughout and is handed back to the caller when the activity finishes.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.ChangeGroupResult;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.bean.Group;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;

import java.io.InputStream;

/**
 *选择组ui
 *
 */
public class AirSelectGroup extends BaseActivity implements View.OnClickListener {

    /**
     * Holds one row per group followed by a single add row; inVisibleOtherHook relies on the add
     * row being the last child.
     */
    private LinearLayout parentLayout;

    private TextView contentTitle;
    private DevStInfo dev;

    private Button mLeft;
    private Button mRight;
    /**
     * Id of the device's current group: looked up from the device's group name on start, replaced
     * after each successful change, and returned from finish().
     */
    private String srcGroupId;

    @Override
    protected void findViewById() {
        parentLayout = (LinearLayout) this.findViewById(R.id.id_parent);
        contentTitle = (TextView) this.findViewById(R.id.content_title);
        mLeft = (Button) this.findViewById(R.id.title_child_left);
        mRight = (Button) this.findViewById(R.id.title_child_right);
    }

    @Override
    protected void processLogic() {
        mLeft.setOnClickListener(this);
        mRight.setOnClickListener(this);
        // Without a "dev" extra no rows are built and srcGroupId stays null, which finish() then
        // returns.
        dev = (DevStInfo) this.getIntent().getSerializableExtra("dev");
        if (dev != null) {
            srcGroupId = app.getGroupIdByName(dev.groupName);
            String titleFormat = getResources().getString(R.string.change_dev_content_title);
            contentTitle.setText(String.format(titleFormat, dev.nickName));
            inflateMemberList();
        }
    }

    /**
     * 创建成员列表
     */
    private void inflateMemberList() {
        // Clearing first lets onActivityResult call this again without duplicating rows.
        parentLayout.removeAllViews();
        boolean isFirst = true;
        for (final Group group : app.gloableGroupList) {
            final RelativeLayout member = (RelativeLayout) getLayoutInflater().inflate(
                    R.layout.common_item2, null);
            // The group-name tag on each row is what inVisibleOtherHook compares against.
            member.setTag(group.getGroupName());
            final ImageView hook = (ImageView) member.findViewById(R.id.id_hook);
            // Only the row whose name equals the device's group name starts with its hook visible.
            if (group.getGroupName().equals(dev.groupName)) {
                hook.setVisibility(View.VISIBLE);
            }
            else {
                hook.setVisibility(View.INVISIBLE);
            }
            final ImageButton bg = (ImageButton) member.findViewById(R.id.id_item);

            // Only the first group row gets the entry_up_click background; the add row built below
            // gets entry_down_click.
            if (isFirst) {
                bg.setBackgroundResource(R.drawable.entry_up_click);
                isFirst = false;
            }

            bg.setTag(group.getGroupName());
            bg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // An invisible hook means this row is not the device's current group, so
                    // tapping the current group sends no request.
                    if (!hook.isShown()) {
                        // The default group goes by an empty name, as in AirControlWarnActivity; its
                        // display name with the empty id would create a group of that name.
                        String afterName = getString(R.string.default_group_name).equals(group.getGroupName())
                                ? "" : group.getGroupName();
                        RequestSender.sendChangeClass(context, app.loginInfo.getSession(), dev.mac,
                                srcGroupId, group.getId(), afterName,
                                new ReqDataTask.RequestInterface() {

                                    @Override
                                    public void onReqSuccess(InputStream result) {
                                        try {
                                            ChangeGroupResult changeResult = XMLParserUtil.parseChangeGroup(result);
                                            if (changeResult.OK()) {
                                                // 保存组id
                                                if (!TextUtils.isEmpty(changeResult.classId)) {
                                                    group.setId(changeResult.classId);
                                                }
                                                // Must run before srcGroupId is overwritten on the
                                                // next line, because it still needs the old group
                                                // id.
                                                app.changeGroup(srcGroupId, group.getId(), dev.mac);
                                                srcGroupId = group.getId();
                                                dev.groupName = group.getGroupName();
                                                hook.setVisibility(View.VISIBLE);
                                                // Clears every other row's hook so exactly the new
                                                // group stays marked.
                                                inVisibleOtherHook(group.getGroupName());
                                            }
                                            else {
                                                showMessage("设备换组失败:"
                                                        + changeResult.getErrorMessage());
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onReqError(AppException e) {
                                        e.makeToast(context);
                                    }
                                });
                    }
                }
            });
            ((TextView) member.findViewById(R.id.id_name)).setText(group.getGroupName());
            // Group rows hide their arrow; the add row keeps it.
            member.findViewById(R.id.id_next_arrow).setVisibility(View.INVISIBLE);
            parentLayout.addView(member);
        }

        RelativeLayout member = (RelativeLayout) getLayoutInflater().inflate(R.layout.common_item2,
                null);
        member.findViewById(R.id.id_item).setBackgroundResource(R.drawable.entry_down_click);
        member.findViewById(R.id.id_item).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AirSelectGroup.this, AddNewAirGroup.class);
                // Request code 2 is not checked in onActivityResult, which reacts to any OK result
                // that carries data.
                startActivityForResult(intent, 2);
            }
        });
        ((TextView) member.findViewById(R.id.id_name)).setText("添加+");
        parentLayout.addView(member);
    }

    private void inVisibleOtherHook(String excludeGroupName) {
        int childCount = parentLayout.getChildCount();
        // Stops one short of the child count to skip the trailing add row, which has no tag.
        for (int i = 0; i < childCount - 1; i++) {
            RelativeLayout temp = (RelativeLayout) parentLayout.getChildAt(i);
            if (!excludeGroupName.equals(temp.getTag())) {
                temp.findViewById(R.id.id_hook).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void loadViewLayout() {

        setContentView(R.layout.layout_air_change_group);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.title_child_left:
            case R.id.title_child_right:
                // Both title buttons close the screen; the result is set in finish().
                finish();
                break;
            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 添加组返回
        if (data != null && resultCode == Activity.RESULT_OK) {
            String groupName = data.getStringExtra("group_name");
            Group group = new Group();
            group.setGroupName(groupName);
            // The new group has no server id yet; it receives one from the response when a device
            // is first moved into it.
            group.setId("");
            app.gloableGroupList.add(group);
            // Rebuilds all rows so the new group appears just above the add row.
            inflateMemberList(); // 刷新列表

        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // Returns RESULT_OK on every close, carrying the group the device ended in, or its
        // starting group if no change succeeded.
        intent.putExtra("group_id", srcGroupId);
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

}
