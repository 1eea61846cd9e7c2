package com.zenlabex.jp.sbrowser4android.common;

import java.util.HashMap;

/**
 * <pre>
 * ParamClass of SDE Interface function
 * </pre>
 */
public class SdeCmnIFParam {
	/** TAG */
	private final String TAG = this.getClass().getSimpleName();
	/** パラメータ保持 */
	private HashMap<String, String> parameters = new HashMap<String, String>();
	/**
	 * パラメータ追加
	 * @param key
	 * @param value
	 */
	public void addParam(String key, String value) {
		SdeCmnLogTrace.d(TAG, "addParam#IN");

		// A repeated key overwrites the earlier value, and HashMap accepts a null key or null
		// value.
		parameters.put(key, value);

		SdeCmnLogTrace.d(TAG, "addParam#OUT");
	}

	/**
	 * Get the character string of the parameter corresponding to key.
	 * @param key parameter name
	 * @return character string of the parameter
	 */
	public String getStringParam(String key) {
		SdeCmnLogTrace.d(TAG, "getStringParam#IN");
		// Returns null both for a missing key and for a stored null. Use checkParam to tell these
		// apart.
		String result = parameters.get(key);

		SdeCmnLogTrace.d(TAG, "getStringParam#OUT");
		return result;
	}

	/**
	 * Get the Boolean of the parameter corresponding to key.
	 * @param key parameter name
	 * @return Boolean of the parameter
	 */
	public Boolean getBoolParam(String key) {
		SdeCmnLogTrace.d(TAG, "getBoolParam#IN");
		// Only "true" in any letter case yields TRUE. A missing key or any other text yields
		// FALSE, never null.
		Boolean result = Boolean.valueOf(parameters.get(key));

		SdeCmnLogTrace.d(TAG, "getBoolParam#OUT");
		return result;
	}

	/**
	 * <pre>
	 * Confirm existence of parameter.
	 * </pre>
	 * @param key parameter name
	 * @return true:There is, false:There is not
	 */
	public boolean checkParam(String key) {
		SdeCmnLogTrace.d(TAG, "checkParam#IN");
		boolean result = parameters.containsKey(key);

		SdeCmnLogTrace.d(TAG, "checkParam#OUT");
		return result;
	}

	/**
	 * Check whether there are no parameters.
	 * @return true:It is zero, false:It is not.
	 */
	public boolean isEmpty() {
		SdeCmnLogTrace.d(TAG, "isEmpty#IN");
		boolean result = parameters.size() == 0;

		SdeCmnLogTrace.d(TAG, "isEmpty#OUT");
		return result;
	}
}
