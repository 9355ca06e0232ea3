package com.galdarix.internet.conditioner.app.bean;

/**
 * Base of the beans that carry an id: a server id (group, curve, message) or a mac. Serializable
 * through Base, so beans can cross Activities in an Intent.
 */
public abstract class Entity extends Base {

	protected String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
