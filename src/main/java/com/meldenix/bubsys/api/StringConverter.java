/*
 * Converts strings both ways between Java and the native API's charset, which is looked up from
 * the native layer on each conversion. Each instance is built from one form and computes the other
 * at once, and null maps to null in both directions.
 */
package com.meldenix.bubsys.api;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * 实现Java与本地程序的字符串之间的双向转换。
 */
class StringConverter {
	/**
	 * 本地程序所使用的C风格字符串，包括尾部的\0。如果原字符串引用了空对象，则该值为null。
	 */
	private byte[] cForm;

	/**
	 * Java所使用的字符串。如果原字符串引用了空对象，则该值为null。
	 */
	private String javaForm;

	/**
	 * 使用Java字符串来创建转换类的实例。此构造函数可以接受空引用。
	 * @param javaForm Java字符串。
	 */
	public StringConverter(String javaForm) throws CharacterCodingException {
		this.javaForm = javaForm;

		if (this.javaForm == null) {
			this.cForm = null;
		} else {
			CharsetEncoder encoder = Charset.forName(NativeFunctions.getAPIStringEncoding()).newEncoder();
			CharBuffer input = CharBuffer.wrap(javaForm.toCharArray());

			// A fresh encoder reports errors, so an unmappable character makes this throw
			// CharacterCodingException.
			ByteBuffer output = encoder.encode(input);

			// One extra byte holds the terminating zero. For example, "abc" in a single-byte
			// charset gives a four-byte array.
			this.cForm = new byte[output.limit() - output.position() + 1];

			for (int i = 0; i < this.cForm.length - 1; ++i) {
				this.cForm[i] = output.get();
			}
			cForm[cForm.length - 1] = 0;
		}
	}

	/**
	 * 使用本地程序的C风格字符串来创建转换类的实例。字符串在第一个\0处或数组末尾结束。此构造函数可以接受空引用。
	 * @param cForm 本地程序字符串。
	 */
	public StringConverter(byte[] cForm) throws CharacterCodingException {
		this.cForm = cForm;

		if (this.cForm == null) {
			this.javaForm = null;
		} else {
			int i;
			// The loop stops at the first zero byte, or at the array length if there is none, so i
			// ends as the string length.
			for (i = 0; i < this.cForm.length; ++i) {
				if (this.cForm[i] == 0)
					break;
			}

			ByteBuffer input = ByteBuffer.wrap(this.cForm, 0, i);
			CharsetDecoder decoder = Charset.forName(NativeFunctions.getAPIStringEncoding()).newDecoder();
			CharBuffer output = decoder.decode(input);

			this.javaForm = output.toString();
		}
	}

	/**
	 * 返回本地程序风格的字符串数组。
	 * @return 本地程序字符串数组。
	 */
	public byte[] getCForm() {
		return this.cForm;
	}

	/**
	 * 返回Java字符串。
	 * @return Java字符串。
	 */
	public String getJavaForm() {
		return this.javaForm;
	}
}
