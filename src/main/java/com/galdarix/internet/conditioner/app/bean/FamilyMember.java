package com.galdarix.internet.conditioner.app.bean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The family sub-users and the units each may use, in the server's order. An entry without a mac
 * only keeps a member that has no unit.
 */
public class FamilyMember extends Entity {

	private LinkedHashMap<String, ArrayList<DevUserBoundInfo>> userDevMap =
			new LinkedHashMap<String, ArrayList<DevUserBoundInfo>>();

	public Map<String, ArrayList<DevUserBoundInfo>> getUserDevMap() {
		return userDevMap;
	}

	public int getDevAmount(String uid) {
		int count = 0;
		ArrayList<DevUserBoundInfo> devs = userDevMap.get(uid);
		if (devs != null) {
			for (DevUserBoundInfo dev : devs) {
				if (dev.mac != null) {
					count++;
				}
			}
		}
		return count;
	}

	public ArrayList<DevUserBoundInfo> getDevListByUid(String uid) {
		ArrayList<DevUserBoundInfo> devs = userDevMap.get(uid);
		return devs != null ? devs : new ArrayList<DevUserBoundInfo>();
	}

	/**
	 * Replaces a member's units with the list the assign screen returns; without a uid nothing
	 * changes.
	 */
	public void updateUserDevMap(String uid, ArrayList<DevUserBoundInfo> devs) {
		if (uid == null) {
			return;
		}
		userDevMap.put(uid, devs != null ? devs : new ArrayList<DevUserBoundInfo>());
	}
}
