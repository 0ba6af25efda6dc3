/*
 * Native-side receive failure that carries, besides the code and message, the raw source-bank and
 * message bytes that the public wrapper passes on unchanged.
 */
package com.meldenix.bubsys.api;

/**
 * 表示recvMsg调用失败，并附带了来源行号和消息数据。（内部实现用。）
 */
class WithDataNativeException extends NativeFunctionException {
	/**
	 * 来源行号。
	 */
	public final byte[] fromBank;

	/**
	 * 消息。
	 */
	public final byte[] msg;


	public WithDataNativeException(int retCode, byte[] retInfo, byte[] fromBank, byte[] msg) {
		super(retCode, retInfo);

		this.fromBank = fromBank;
		this.msg = msg;
	}
}
