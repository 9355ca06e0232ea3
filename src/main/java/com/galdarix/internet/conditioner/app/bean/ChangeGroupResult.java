package com.galdarix.internet.conditioner.app.bean;

/**
 * Reply to device/change_class: classId is the server id of the target group, empty when the
 * server sends none.
 */
public class ChangeGroupResult extends Result {
	public String classId;
}
