/*
 * Declares the JNI entry points into the middleware, plus two helpers that give the string charset
 * and the bank-code buffer size. The static block loads the native library once, when the class is
 * first initialized and before any native method can run.
 */
package com.meldenix.bubsys.api;

/**
 * 包含对地面中间件所导出的外部函数的JNI调用。（内部实现用。）
 */
class NativeFunctions {

	// 先尝试加载BubSysJNID，失败时加载BubSysJNI。
	static {
		try {
			// If the second library also fails to load, its UnsatisfiedLinkError propagates and
			// the class fails to initialize.
			System.loadLibrary("BubSysJNID");
		} catch (UnsatisfiedLinkError e) {
			System.loadLibrary("BubSysJNI");
		}
	}

	/**
	 * 该类只有静态方法，且不能从外部创建。
	 */
	private NativeFunctions() {
		// 防止该类被创建
	}

	public static native int MB_CONNECT(byte[] thisBank) throws NativeFunctionException;

	public static native void MB_DISCONNECT(int hcnnt);

	public static native void MB_COMMIT(int hcnnt) throws NativeFunctionException;

	public static native void MB_ROLLBACK(int hcnnt) throws NativeFunctionException;

	public static native void MB_SENDMSG(int hcnnt, byte[] destBank, byte[] msg, byte[] queueUsage)
			throws NativeFunctionException;

	public static native boolean MB_RECVMSG(int hcnnt, byte[] fromBank, byte[] msg, byte[] queueUsage)
			throws NativeFunctionException;


	// 返回本地API字符串所使用的字符集名称。
	static native String getAPIStringEncoding();

	// 返回行号缓冲区的最大长度。
	static native int getBankCodeMaxLength();
}
