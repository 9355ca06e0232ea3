package com.galdarix.internet.conditioner.app.bean;

/**
 * A row of the PROVINCE table.
 */
public class Province extends Entity {
	public Integer provinceId;
	public String provinceName;
}
