/*
 * Serializable root for bean classes, exposing the UTF-8 charset name as a constant.
 */
package com.galdarix.internet.conditioner.app.bean;

import java.io.Serializable;

/**
 * 实体类基类
 */
public abstract class Base implements Serializable {

	public final static String UTF8 = "UTF-8";

}
