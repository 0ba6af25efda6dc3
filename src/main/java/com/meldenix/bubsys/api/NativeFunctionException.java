/*
 * Package-internal failure raised by the native layer, holding the return code and the raw,
 * undecoded message bytes.
 */
package com.meldenix.bubsys.api;

/**
 * 表示外部函数调用失败。
 */
class NativeFunctionException extends Exception {
	/**
	 * API所返回的失败代码。
	 */
	public final int retCode;

	/**
	 * API所返回的失败信息，为本地程序的C风格字符串。
	 */
	public final byte[] retInfo;


	public NativeFunctionException(int retCode, byte[] retInfo) {
		this.retCode = retCode;
		this.retInfo = retInfo;
	}
}
