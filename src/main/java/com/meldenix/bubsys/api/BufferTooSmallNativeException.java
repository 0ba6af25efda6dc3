/*
 * Holds the buffer size that the native receive call asks for, so the caller can allocate that
 * much and retry.
 */
package com.meldenix.bubsys.api;

/**
 * 表示读取消息时所提供的缓冲区太小。（内部实现用。）
 */
class BufferTooSmallNativeException extends NativeFunctionException {
	/**
	 * 缓冲区应该提供的最小大小。
	 */
	public final int requiredSize;

	public BufferTooSmallNativeException(int retCode, byte[] retInfo, int requiredSize) {
		super(retCode, retInfo);

		this.requiredSize = requiredSize;
	}
}
