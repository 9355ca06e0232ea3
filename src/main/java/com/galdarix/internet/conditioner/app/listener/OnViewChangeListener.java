package com.galdarix.internet.conditioner.app.listener;

/**
 * Three callbacks: per-move top updates, then the start and end of the slow-move animation.
 */
public interface OnViewChangeListener {
	/**
	 * 根据top坐标的变化 传入相应的移动坐标
	 */
	public void OnViewChange(int top, boolean isOpenStart);
	/**
	 * 开启缓慢移动的动画
	 */
	void onViewChangeStart(long delayTime, int pos);
	/**
	 *  结束平缓移动动画
	 */
	void onViewChangeEnd(long delayTime);
}
