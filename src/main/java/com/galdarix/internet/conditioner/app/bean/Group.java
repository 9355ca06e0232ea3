package com.galdarix.internet.conditioner.app.bean;

import com.galdarix.internet.conditioner.app.AppException;
import com.itotem.loghandler.Log;

import java.util.ArrayList;

/**
 * A group (server "class") of units. The id is the server's class id; "" is the default group, and
 * null a group the server has not numbered yet.
 */
public class Group extends Entity {

	private static final String TAG = "Group";

	private String groupName;
	private ArrayList<DevStInfo> devList = new ArrayList<DevStInfo>();
	/**
	 * Marks the placeholder group of an account that has no unit.
	 */
	private boolean invalid;

	public Group() {
	}

	public Group(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * The placeholder group used while the account has no unit; AppContext.isInValidGroup() knows it
	 * by this mark, not by its dummy unit's mac (the virtual unit has the same mac).
	 */
	public static Group genInvalidGroup() {
		Group group = new Group("");
		group.invalid = true;
		return group;
	}

	public boolean isInvalid() {
		return invalid;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public ArrayList<DevStInfo> getDevList() {
		return devList;
	}

	public int size() {
		return devList.size();
	}

	public DevStInfo getDev(int index) {
		return devList.get(index);
	}

	public void add(DevStInfo dev) {
		devList.add(dev);
	}

	public void addDev(DevStInfo dev) {
		add(dev);
	}

	/**
	 * Sends the command to every unit of the group that can be operated now. A unit that fails does
	 * not stop the others; the last failure is thrown after all were tried.
	 */
	public void exeCommand(String cmd, int sn) throws AppException {
		AppException failure = null;
		for (DevStInfo dev : new ArrayList<DevStInfo>(devList)) {
			if (!dev.isCanOper()) {
				continue;
			}
			try {
				dev.exeCommand(cmd, sn);
			} catch (AppException e) {
				Log.e(TAG, "command to " + dev.mac + " failed: " + e.getMessage());
				failure = e;
			}
		}
		if (failure != null) {
			throw failure;
		}
	}
}
