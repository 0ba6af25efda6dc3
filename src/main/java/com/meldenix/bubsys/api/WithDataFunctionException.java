/*
 * Public receive failure that carries, along with the decoded code and message, the raw
 * source-bank and message bytes from the native exception.
 */
package com.meldenix.bubsys.api;

/**
 * 表示recvMsg调用失败，并附带了来源行号和消息数据。
 */
public class WithDataFunctionException extends FunctionException {
	/**
	 * 来源行号。
	 */
	public final byte[] fromBank;

	/**
	 * 消息。
	 */
	public final byte[] msg;


	public WithDataFunctionException(WithDataNativeException nativeException) {
		super(nativeException);

		this.fromBank = nativeException.fromBank;
		this.msg = nativeException.msg;
	}
}
