package com.galdarix.internet.conditioner.app.adapter;

/**
 * Items are strings looked up by index, from 0 to getItemsCount() - 1.
 */
public interface WheelAdapter {

	/**
	 * 返回给定索引下的item
	 * @param index 项目的索引
	 */
	public String  getItem(int index);
	
	/**
	 * 返回项目数
	 */
	public int getItemsCount();
	

	/**
       *获取框最大长度
	 * @return 最大长度
	 */
	public int getMaximumLength();
	
	
}
