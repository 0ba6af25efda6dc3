/*
 * Public static wrappers over the JNI calls. Each wrapper turns Java strings into zero-terminated
 * native byte arrays, calls the native function, and rethrows any native failure as a public
 * FunctionException. A caller gets a handle from connect and passes it to sendMsg, recvMsg, commit
 * or rollback, then releases it with disconnect. recvMsg retries with a larger buffer when the
 * native side reports that its buffer is too small.
 */
package com.meldenix.bubsys.api;

import java.nio.charset.CharacterCodingException;

/**
 * 以静态方法提供对BubSys的外部函数调用。
 */
public class Functions {
	/**
	 * 该类只有静态方法，且不能从外部创建。
 	 */
	private Functions() {
		// 防止该类被创建
	}

	/**
	 * 使用本行行号连接到地面中间件。
	 * @param thisBank 本行行号。
	 * @return 用于标识连接的连接句柄。
	 * @throws NullPointerException 本行行号引用了一个空字符串。
	 */
	public static int connect(String thisBank) throws FunctionException, CharacterCodingException {
		try {
			// Checked here because StringConverter accepts null and would pass a null array to the
			// native call.
			if (thisBank == null) {
				throw new NullPointerException("本行行号引用了一个空字符串");
			}

			return NativeFunctions.MB_CONNECT(new StringConverter(thisBank).getCForm());
		} catch (NativeFunctionException e) {
			throw new FunctionException(e);
		}
	}

	/**
	 * 断开与地面中间件的连接。
	 * @param hcnnt 用于标识要断开的连接的连接句柄。
	 */
	public static void disconnect(int hcnnt) {
		NativeFunctions.MB_DISCONNECT(hcnnt);
	}
	/**
	 * 提交事务。
	 * @param hcnnt 用于标识要提交的连接的连接句柄。
	 */
	public static void commit(int hcnnt) throws FunctionException {
		try {
			NativeFunctions.MB_COMMIT(hcnnt);
		} catch (NativeFunctionException e) {
			throw new FunctionException(e);
		}
	}

	/**
	 * 进行事务回滚。
	 * @param hcnnt 用于标识要进行事务回滚的连接的连接句柄。
	 */
	public static void rollback(int hcnnt) throws FunctionException {
		try {
			NativeFunctions.MB_ROLLBACK(hcnnt);
		} catch (NativeFunctionException e) {
			throw new FunctionException(e);
		}
	}

	/**
	 * 发送一条消息。
	 * @param hcnnt 用于标识要发送消息的连接的连接句柄。
	 * @param destBank 目标行行号。
	 * @param msg 要发送的消息。
	 * @param queueUsage 队列用途。可以省略，这种情况应提供null。
	 * @throws NullPointerException 目标行行号引用了一个空字符串。
	 */
	public static void sendMsg(int hcnnt, String destBank, String msg, String queueUsage)
			throws FunctionException, CharacterCodingException {
		try {
			if (destBank == null) {
				throw new NullPointerException("目标行号引用了一个空字符串");
			}

			// msg and queueUsage are not checked, so a null value reaches the native call as a
			// null array.
			NativeFunctions.MB_SENDMSG(hcnnt, new StringConverter(destBank).getCForm(), new StringConverter(msg).getCForm(),
				new StringConverter(queueUsage).getCForm());
		} catch (NativeFunctionException e) {
			throw new FunctionException(e);
		}
	}

	/**
	 * 接收一条消息。缓冲区不足时按所需大小重新分配并重试。
	 * @param hcnnt 用于标识要接收消息的连接的连接句柄。
	 * @param fromBank 来源行行号缓冲区。函数执行后，其内容被替换为来源行号字符串。如果不需要来源行号，可以提供null。
	 * @param queueUsage 队列用途。可以省略，这种情况应提供null。
	 * @return 返回所接收到的消息。如果没有接收到消息，则返回null。
	 * @throws WithDataFunctionException 调用失败，且附带了来源行号和消息数据。
	 */
	public static String recvMsg(int hcnnt, StringBuilder fromBank, String queueUsage)
			throws FunctionException, CharacterCodingException {
		// bankCode stays null when the caller doesn't want the source bank, and that null is
		// passed to the native call.
		byte[] bankCode = null;
		if (fromBank != null) {
			bankCode = new byte[NativeFunctions.getBankCodeMaxLength()];
		}

		// Starts at 256 bytes. A BufferTooSmallNativeException replaces this with requiredSize,
		// and the loop retries with a new array. For example, a message too large for 256 bytes
		// fails on the first pass and is read on the second pass with requiredSize bytes.
		int bufLen = 256;
		while (true) {
			try {
				byte[] msg = new byte[bufLen];

				boolean gotMsg = NativeFunctions.MB_RECVMSG(hcnnt, bankCode, msg, new StringConverter(queueUsage).getCForm());

				if (!gotMsg) {
					return null;
				}

				if (fromBank != null) {
					// The builder's whole content is replaced with bankCode, decoded up to its
					// first zero byte.
					fromBank.replace(0, fromBank.length(), new StringConverter(bankCode).getJavaForm());
				}

				return new StringConverter(msg).getJavaForm();
			} catch (BufferTooSmallNativeException e) {
				bufLen = e.requiredSize;
			} catch (WithDataNativeException e) {
				throw new WithDataFunctionException(e);
			} catch (NativeFunctionException e) {
				throw new FunctionException(e);
			}
		}
	}
}
