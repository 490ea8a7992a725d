package com.kepler.jd.Listener;

/**
 * Callback for one network request; the method used tells success from failure, and each gets the
 * business code and the raw response text.
 */
public interface NetCallBck<T> {
	
	/**
	 * 网络请求成功回调
	 * 
	 * @param param
	 *            业务中可能要使用到的参数
	 */
	public boolean onDateCall(int business, String response, T... param);

	/**
	 * 网络请求失败回调
	 * 
	 * @param param
	 *            业务中可能要使用到的参数
	 */
	public boolean  onErrCall(int business, String response, T... param);

}
