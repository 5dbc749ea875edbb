/*
 * Callback that receives a string key and its new boolean value.
 */
package us.obdatia.core;

public interface OnChangedListener {
	
	/**
	 * 监听函数
	 * @param key
	 * @param newValue
	 */
    public void OnChanged(String key, boolean newValue);
}
