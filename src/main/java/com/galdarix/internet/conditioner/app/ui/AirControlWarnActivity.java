/*
 * Lets the user rename an air-conditioner group, move individual units into or out of a group, and
 * delete a group, working on the app-wide group list in `app`. processLogic reads the MACs of
 * faulted units from the message provider and wires the name field and buttons, then
 * inflateAirMembers draws one row per device across all groups. Clicking a row compares the row's
 * group with the typed name and then creates a group, moves the unit, removes it, or deletes a
 * one-member group. Every server call goes through RequestSender with callbacks. Successful
 * callbacks update `app`'s in-memory groups and redraw the rows. The field groupName tracks the
 * group being edited, so the row checkmarks follow renames and creations.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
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
import com.galdarix.internet.conditioner.app.bean.Result;
import com.galdarix.internet.conditioner.app.common.StringUtils;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;
import com.galdarix.internet.conditioner.app.dao.HaierProvider;
import com.galdarix.internet.conditioner.app.widget.ProgressDialog;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 用来修改组名和移动用户的页面
 * 
 */
public class AirControlWarnActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = AirControlWarnActivity.class
			.getSimpleName();
	private Button okBtn;
	private EditText etGroupName;
	/**
	 * Name of the group being edited, taken from the "group_name" intent extra. When it is null,
	 * the delete and OK buttons are hidden.
	 */
	private String groupName;
	private Button mBack;
	private ProgressDialog dialog;
	private ContentResolver resolver;
	/**
	 * Only the MAC column is read from the message provider, and its values fill macList.
	 */
	private String[] projections = { "MAC" };
	/**
	 * MACs that have a stored message entry. inflateAirMembers shows the warning label on rows
	 * whose MAC is in this list.
	 */
	private List<String> macList = new ArrayList<String>();
	private AlertDialog.Builder builder;
	private Button delete;

	private LinearLayout airGroup;
	private LayoutInflater inflater;
	/**
	 * Holds the last parsed response of a server rename.
	 */
	private Result result;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_air_warn);
	}

	/*
	 * 获取已经发生故障的空调
	 */
	@Override
	protected void processLogic() {
		// The view fields assigned in findViewById must already be set here, because delete,
		// etGroupName, mBack and okBtn are used below.
		builder = new AlertDialog.Builder(this);
		dialog = new ProgressDialog(this);
		resolver = getContentResolver();
		Cursor cursor = resolver.query(HaierProvider.Message.CONTENT_URI,
				projections, null, null, null);
		// Each row is appended, so repeated MACs give repeated entries. This is harmless because
		// the list is only checked with contains().
		while (cursor.moveToNext()) {
			macList.add(cursor.getString(cursor
					.getColumnIndex("MAC")));
		}
		try {
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		groupName = getIntent().getStringExtra("group_name");

		// With no group passed in, the screen can only create a group through the row-click path,
		// because OK and delete are hidden.
		if (groupName == null) {
			delete.setVisibility(View.GONE);
			etGroupName.setHint("最多输入五个汉字");
			okBtn.setVisibility(View.GONE);
		} else {
			String id = app.getGroupIdByName(groupName);
			// An empty id marks the default group, which has no server id, so it cannot be
			// deleted.
			if ("".equals(id)) {
				delete.setVisibility(View.GONE);
			} else {
				delete.setVisibility(View.VISIBLE);
				delete.setOnClickListener(this);
			}
			etGroupName.setText(groupName);
		}

		// Pressing Done clears focus so the focus listener can restore the hint when the field is
		// empty. Returning false keeps the default IME handling.
		etGroupName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
					etGroupName.clearFocus();
					break;
				}
				return false;
			}
		});
		etGroupName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String inputGroupName = etGroupName.getText().toString();
					if (TextUtils.isEmpty(inputGroupName)) {
						etGroupName.setHint("最多输入五个汉字");
					}
				}
			}
		});

		mBack.setOnClickListener(this);
		okBtn.setOnClickListener(this);

		// The inflater must be assigned before inflateAirMembers, which inflates every row with
		// it.
		inflater = LayoutInflater.from(this);
		inflateAirMembers();
	}

	/**
	 * 重命名组名，使用暴力更改的方式
	 * 
	 * @param inputGroupName
	 */
	private void renameGroup(final String inputGroupName) {
		// An unchanged name sends no request.
		if (!inputGroupName.equals(groupName)) {
			final Group group = app.getGroupByName(groupName);// 获取当前组
			// 在app里面并没有记录默认组的id信息。即id=="" 所以需要增加一个默认组
			if (group != null) {
				// The default group has no server id, so it cannot be renamed in place. Instead,
				// every MAC in the current group is moved one by one into a new group named
				// inputGroupName. The new group is added to the global list before any response
				// arrives.
				if ("".equals(group.getId())) {
					String[] macStrings = app.getAllMacFromCurGroup()
							.split(",");
					final Group newGroup = new Group();
					changeGroupByOrder(newGroup, macStrings, inputGroupName, 0);
					app.gloableGroupList.add(newGroup);
				} else {
					// Renames on the server by group id. On success, `app`'s local name and
					// groupName are updated and the rows redrawn. On failure or error, the field
					// is reset to the old name.
					RequestSender.sendChangeGroupName(context, app.loginInfo
							.getSession(), group.getId(), inputGroupName,
							new ReqDataTask.RequestInterface() {

								public void onReqSuccess(InputStream result) {
									try {
										AirControlWarnActivity.this.result = Result
												.parse(result);
										if (AirControlWarnActivity.this.result
												.OK()) {
											app.modifyGroupName(groupName,
													inputGroupName);
											groupName = inputGroupName;
											inflateAirMembers();
											showMessage("修改组名成功");
										} else {
											showMessage(AirControlWarnActivity.this.result
													.getErrorMessage());
											etGroupName.setText(groupName);
										}
									} catch (AppException e) {
										e.printStackTrace();
										e.makeToast(context);
									}
								}

								public void onReqError(AppException e) {
									etGroupName.setText(groupName);
									e.makeToast(context);
								}
							});
				}
			}
		}
	}

	/**
	 * 为防止出现异步信息，采用同步的方法
	 * 
	 * @param newGroup
	 * @param strings
	 * @param inputGroupName
	 * @param i
	 */
	private void changeGroupByOrder(final Group newGroup,
			final String[] strings, final String inputGroupName, final int i) {
		// The recursion stops once i reaches strings.length. Each next request is started only
		// from the previous success callback, so requests never overlap, and a failure stops the
		// remaining MACs. Example with "a,b": "a" is sent with an empty destination id, the
		// returned classId is stored on newGroup, and then "b" is sent with that id.
		if (i < strings.length) {
			changeGroup(strings[i], "", newGroup.getId() != null ? newGroup
					.getId() : "", inputGroupName, new ReqDataTask.RequestInterface() {

				public void onReqSuccess(InputStream result) {
					try {
						ChangeGroupResult rs = XMLParserUtil
								.parseChangeGroup(result);
						if (rs.OK()) {
							if (!TextUtils.isEmpty(rs.classId)) {
								newGroup.setId(rs.classId);
							}
							groupName = inputGroupName;
							newGroup.setGroupName(inputGroupName);
							// Mirrors the server move locally, from the id-less default group into
							// newGroup.
							app.changeGroup("", newGroup.getId(), strings[i]);
							changeGroupByOrder(newGroup, strings, inputGroupName,
									i + 1);
							inflateAirMembers();
						} else {
							showMessage(rs.getErrorMessage());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				public void onReqError(AppException e) {
					e.makeToast(context);
				}
			});
		}
	}

	/**
	 * 显示在线的空调，并标记出错信息
	 */
	private void inflateAirMembers() {
		// The list is rebuilt from scratch, and it is called again after each successful change.
		airGroup.removeAllViews();
		/*
		 * 在线用户的分组显示 （1）LIST<Group> =====>LIST<DevStInfo>
		 */
		boolean first = true;
		// Row order follows gloableGroupList and each group's device list. Only the first row gets
		// the top background and the last row the bottom one; middle rows keep the layout's
		// background.
		ArrayList<Group> groupList = app.gloableGroupList;
		for (final Group group : groupList) {
			ArrayList<DevStInfo> devList = group.getDevList();
			for (final DevStInfo dev : devList) {
				RelativeLayout item = (RelativeLayout) inflater.inflate(
						R.layout.common_item, null);
				// Both the row and its button carry the MAC, so the click handler can find the row
				// again with findViewWithTag.
				item.setTag(dev.mac);
				ImageButton bg = (ImageButton) item.findViewById(R.id.air_bg);
				if (first) {
					bg.setBackgroundResource(R.drawable.entry_up_click);
					first = false;
				} else {
					if (isLastItem(dev, group)) {
						bg.setBackgroundResource(R.drawable.entry_down_click);
					}
				}

				bg.setTag(dev.mac);
				bg.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						final String mac = v.getTag().toString();// 获取到当前的mac地址
						RelativeLayout item = (RelativeLayout) airGroup
								.findViewWithTag(v.getTag());
						final ImageView hook = (ImageView) item
								.findViewById(R.id.air_warn_lv);

						TextView srcGroupNameTextView = (TextView) item
								.findViewById(R.id.air_group);// 这个空调所在的组
						String srcGroupName = srcGroupNameTextView.getText()
								.toString();
						// Strips the parentheses added when the row was drawn, for example
						// "(Living)" becomes "Living".
						srcGroupName = srcGroupName.substring(
								1, srcGroupName
										.length() - 1);
						Log.i(TAG, "srcGroupName: " + srcGroupName);
						// The source id is looked up from the group name shown on the row.
						final String srcGroupId = app
								.getGroupIdByName(srcGroupName);// 获取所在组的id
						Log.i(TAG, "srcGroupId:" + srcGroupId);
						final String targetGroupName = etGroupName.getText()
								.toString();// 将要移动到的组
						Log.i(TAG, "targetGroupName:" + targetGroupName);
						final String targetGroupId = app
								.getGroupIdByName(targetGroupName);// 将要移动到的组的id
						Log.i(TAG, "targetGroupId:" + targetGroupId);
						// An empty target name only shows a warning dialog and sends nothing.
						if ("".equals(targetGroupName)) {
							builder = new AlertDialog.Builder(context);
							builder
									.setTitle("无法操作")
									.setMessage(
											R.string.string_warning_illegal_oper);
							builder.setNegativeButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							builder.show();
						} else if (srcGroupName.equals(targetGroupName)) {// 如果源来的就是要过去的
							// 1、如果要删除的组为原始的组，不能删除
							if ("".equals(srcGroupId)) {
								// A unit in the default group (empty id) cannot be removed from
								// it.
								showMessage(R.string.string_warning_delete_last_group_default);
								return;
							}
							// A null group here falls through to the plain removal branch below.
							Group g = app.getGroupById(targetGroupId);
							// 2、如果要删除的组为普通组，但是该组里面只有一个组员
							// 默认组不应该考虑这个
							if (g != null && g.size() == 1) {
								// If the group has one member, confirming deletes the whole group
								// on the server. On success it closes the devices, moves the MAC
								// to the default group locally and finishes the screen. Request
								// errors are ignored.
								builder = new AlertDialog.Builder(context);
								builder.setTitle("警告").setMessage(
										R.string.string_warning_delete_last_group);
								builder.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
								builder.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												RequestSender
														.removeGroup(
																AirControlWarnActivity.this,
																app.loginInfo
																		.getSession(),
																srcGroupId,
																new ReqDataTask.RequestInterface() {

																	public void onReqSuccess(
																			InputStream result) {
																		try {
																			Result rs = Result
																					.parse(result);
																			if (rs
																					.OK()) {
																				closeDev();
																				app
																						.changeGroup(
																								srcGroupId,
																								"",
																								mac);
																				AirControlWarnActivity.this
																						.finish();
																			}
																		} catch (AppException e) {
																			e
																					.printStackTrace();
																		}
																	}

																	public void onReqError(
																			AppException e) {

																	}
																});
											}
										});
								builder.show();
							} else {
								// Clicking a unit already in the target group removes it to the
								// default group (empty destination id and name). On success it
								// hides the checkmark and sends a power-off command to that unit.
								changeGroup(mac, srcGroupId, "", "",
										new ReqDataTask.RequestInterface() {
											public void onReqSuccess(
													InputStream result) {
												try {
													ChangeGroupResult rs = XMLParserUtil
															.parseChangeGroup(result);
													if (rs.OK()) {
														app
																.changeGroup(
																		srcGroupId,
																		"", mac);
														hook
																.setVisibility(View.INVISIBLE);
														// The command is generated by the current device
														// using two fixed codes and then run on the clicked
														// unit's own device object.
														String cmd = app.getCurrentDev().genCmdString("20e001", "30e001");// 得到关闭命令
														app.getDevByMac(mac).exeCommand(cmd,
																2);
													} else {
														showMessage(rs
																.getErrorMessage());
													}
													// Redraws even when the server refused, so the rows
													// reflect `app`'s state.
													inflateAirMembers();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}

											public void onReqError(
													AppException e) {
												e.makeToast(context);
											}
										});
							}
						} else {
							// A null id is taken to mean the typed name matches no group, so a new
							// group is created with an empty destination id and the typed name.
							if (targetGroupId == null) {
								// 创建组
								changeGroup(mac, srcGroupId, "", targetGroupName,
										new ReqDataTask.RequestInterface() {
											public void onReqSuccess(
													InputStream result) {
												try {
													ChangeGroupResult rs = XMLParserUtil
															.parseChangeGroup(result);
													if (rs.OK()) {
														Group newGroup = new Group();
														if (!TextUtils.isEmpty(rs.classId)) {
															newGroup.setId(rs.classId);
														}
														// groupName switches to the new group so that its
														// rows show the checkmark after the redraw.
														groupName = targetGroupName;
														newGroup.setGroupName(targetGroupName);
														app.gloableGroupList.add(newGroup);
														app.changeGroup(srcGroupId, newGroup.getId(),
																mac);
														inflateAirMembers();
													} else {
														showMessage(rs
																.getErrorMessage());
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}

											public void onReqError(
													AppException e) {
												e.makeToast(context);
											}
										});
							} else {
								String afterName = "";
								// Moving into the group named by default_group_name sends an empty
								// after-name.
								if (getString(
										R.string.default_group_name).equals(
										targetGroupName)) {
									afterName = "";
								} else {
									afterName = targetGroupName;
								}
								changeGroup(mac, srcGroupId, targetGroupId,
										afterName, new ReqDataTask.RequestInterface() {
											public void onReqSuccess(
													InputStream result) {
												try {
													ChangeGroupResult rs = XMLParserUtil
															.parseChangeGroup(result);
													if (rs.OK()) {
														// Mirrors the move in `app` and marks the row as
														// belonging to the edited group.
														app.changeGroup(srcGroupId,
																targetGroupId, mac);
														hook.setVisibility(View.VISIBLE);
													} else {
														showMessage(rs
																.getErrorMessage());
													}
													inflateAirMembers();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}

											public void onReqError(
													AppException e) {
												e.makeToast(context);
											}
										});
							}
						}
					}
				});

				/*
				 * 故障放在不同的组，动态显示
				 */
				TextView warn = (TextView) item.findViewById(R.id.air_warn);
				// Shows the warning label only for units with a stored message.
				if (macList.contains(dev.mac)) {
					warn.setVisibility(View.VISIBLE);
				} else {
					warn.setVisibility(View.GONE);
				}

				/*
				 * iconName
				 */
				ImageView icon = (ImageView) item.findViewById(R.id.air_icon);
				// Chooses the icon by the device type reported by isGuaType().
				icon.setImageResource(dev.isGuaType() ? R.drawable.air_trans
						: R.drawable.air_vertical);

				/*
				 * nickName
				 */
				TextView name = (TextView) item.findViewById(R.id.air_name);
				name.setText(dev.nickName);

				/**
				 * 设定组名
				 */
				TextView tvGroupName = (TextView) item
						.findViewById(R.id.air_group);
				// The group name is wrapped in parentheses, which the click handler strips again.
				tvGroupName.setText("(" + group.getGroupName() + ")");
				ImageView hook = (ImageView) item.findViewById(R.id.air_warn_lv);

				// A null groupName never equals a name, so no row is checked while a new group is
				// being created.
				if (group.getGroupName().equals(groupName)) {
					hook.setVisibility(View.VISIBLE);
				} else {
					hook.setVisibility(View.INVISIBLE);
				}

				airGroup.addView(item);
			}
		}
	}

	/*
	 * 用户跟组之间的移动
	 */
	protected void changeGroup(final String mac, final String srcGroupId,
			final String dstGroupId, final String after_name,
			ReqDataTask.RequestInterface callback) {
		// Wraps sendChangeClass with the current session; the callback decides what changes
		// locally.
		Log.i(TAG, "srcGroupId: " + srcGroupId + "dstGroupId: " + dstGroupId);
		RequestSender.sendChangeClass(this, app.loginInfo.getSession(), mac,
				srcGroupId, dstGroupId, after_name, callback);
	}

	/*
	 * 用来判断是否是最后一个空调
	 */
	private boolean isLastItem(final DevStInfo dev, final Group group) {
		ArrayList<Group> groupList = app.gloableGroupList;
		// Returns true only for the final device of the final group in gloableGroupList.
		return groupList.indexOf(group) == (groupList.size() - 1)
				&& group.getDevList().indexOf(dev) == (group.getDevList().size() - 1);
	}

	/**
	 * Besides binding views, this installs the watcher that limits the name length.
	 */
	protected void findViewById() {
		mBack = (Button) findViewById(R.id.title_child_left);
		etGroupName = (EditText) findViewById(R.id.group_name);
		airGroup = (LinearLayout) findViewById(R.id.airs);
		delete = (Button) findViewById(R.id.group_delete);
		okBtn = (Button) findViewById(R.id.title_child_right);

		// 当前组名的监听，用于限制组名长度
		etGroupName.addTextChangedListener(new TextWatcher() {

			private CharSequence temp; // 监听前的文本
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Keeps the text as it was before the edit, and afterTextChanged measures it.
				temp = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = etGroupName.getSelectionStart();// 主要是得到光标所在位置
				selectionEnd = etGroupName.getSelectionEnd();
				// When StringUtils.getWordCount of the pre-edit text exceeds 10, removes the
				// character just before the cursor. Example: with the cursor at 6, the range 5–6
				// is deleted.
				if (StringUtils.getWordCount(temp.toString()) > 10) {// 获取监听后的文本长度。把内容超过最大上限的内容去除
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					// Resetting the text retriggers this watcher, and the cursor is then put back
					// at the saved start.
					etGroupName.setText(s);
					etGroupName.setSelection(tempSelection);
					etGroupName.setTextKeepState(s);
				}
			}
		});

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_child_left:
			this.finish();
			break;
		case R.id.title_child_right:
			// 将修改内容更新到界面
			String inputGroupName = etGroupName.getText().toString();
			renameGroup(inputGroupName);
			break;
		case R.id.group_delete:
			// The progress dialog stays up until mHandler dismisses it.
			dialog.show();
			dialog.setMessage("空调组删除中...");
			// Deletes whichever group app.getCurrentGroup() returns, using its id.
			RequestSender.removeGroup(AirControlWarnActivity.this,
					app.loginInfo.getSession(), app.getCurrentGroup().getId(),
					new ReqDataTask.RequestInterface() {

						public void onReqSuccess(final InputStream result) {
							try {
								Result rs = Result.parse(result);
								if (rs.OK()) {
									// Closing devices and deleting locally run off the main
									// thread. Message 100 then returns control to mHandler. A
									// request error also sends 100, so the screen closes in either
									// case.
									new Thread(new Runnable() {
										public void run() {
											closeDev();
											app.deleteGroup(app.getCurrentGroup().getId());
											mHandler.sendEmptyMessage(100);
										}
									}).start();
								} else {
									dialog.dismiss();
									showMessage(rs.getErrorMessage());
								}
							} catch (AppException e) {
								e.printStackTrace();
								dialog.dismiss();
								e.makeToast(context);
							}
						}

						public void onReqError(AppException e) {
							mHandler.sendEmptyMessage(100);
						}
					});
			break;
		}
	}

	private void closeDev() {
		// Builds the power-off command from the current device and runs it on the whole current
		// group. A failure is printed and shown as a toast.
		String cmd = app.getCurrentDev().genCmdString("20e001", "30e001");// 得到关闭命令
		try {
			app.getCurrentGroup().exeCommand(cmd, 1);
		} catch (AppException e) {
			e.printStackTrace();
			e.makeToast(context);
		}
	}

	/**
	 * Ignores the message content. Any message dismisses the dialog if it is showing and then
	 * finishes the activity.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
			}
			AirControlWarnActivity.this.finish();
		}

	};

	@Override
	protected void onDestroy() {
		// Only delegates to the base class.
		super.onDestroy();
	}
}
