package com.galdarix.internet.conditioner.app.listener;

/**
 * Three callbacks: the page a move reaches and its direction, then the start and end of the slow-move animation.
 */
public interface OnViewChangeListener {
	/**
	 * 传入移动到的页面序号及移动方向
	 */
	public void OnViewChange(int whichScreen, boolean toRight);
	/**
	 * 开启缓慢移动的动画
	 */
	void onViewChangeStart(long delayTime, int pos);
	/**
	 *  结束平缓移动动画
	 */
	void onViewChangeEnd(long delayTime);
}
