/*
 * Serializable pair of a device id and the integer result code of a command run on it.
 */
package com.galdarix.internet.conditioner.app.bean;

/**
 * 表示包含式命令执行结果信息的类
 */
public class ComandExeResult extends Base{
	
	private static final long serialVersionUID = 1L;
	public int devID;
	public int resultCode;
	public ComandExeResult(int devID, int resultCode) {
		super();
		this.devID = devID;
		this.resultCode = resultCode;
	}
}
