/*
 * Public exception that copies a native failure's return code and decodes its C-string message
 * into a Java string.
 */
package com.meldenix.bubsys.api;

import java.nio.charset.CharacterCodingException;

/**
 * 表示外部函数调用失败。
 */
public class FunctionException extends Exception {
	/**
	 * API所返回的失败代码。
	 */
	public final int retCode;

	/**
	 * API所返回的失败信息。
	 */
	public final String retInfo;


	public FunctionException(NativeFunctionException nativeException) {
		this.retCode = nativeException.retCode;

		StringConverter conv;
		try {
			conv = new StringConverter(nativeException.retInfo);
		} catch (CharacterCodingException e) {
			this.retInfo = "字符编码错误，详细错误信息被丢失";
			return;
		}

		this.retInfo = conv.getJavaForm();
	}
}
