/*
 * Tests the message API end to end. Each test starts from an empty spool directory with two fresh
 * connections, one for sending and one for receiving. Messages sent on the first connection are
 * committed and then read back from the second. The tests cover ordering per queue, rollback,
 * refused input, damaged stored data and text that cannot be encoded.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.meldenix.bubsys.api.FunctionException;
import com.meldenix.bubsys.api.Functions;
import com.meldenix.bubsys.api.WithDataFunctionException;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FunctionsTest {
	/**
	 * Paths.get throws NullPointerException if BUBSYS_SPOOL is unset, so the variable must be set
	 * before the class loads.
	 */
	static final Path SPOOL = Paths.get(System.getenv("BUBSYS_SPOOL"));
	int sender, receiver;

	@BeforeEach
	void emptyStoreAndConnect() throws Exception {
		if (Files.exists(SPOOL)) {
			try (Stream<Path> files = Files.walk(SPOOL)) {
				// Reverse order deletes each directory's contents before the directory itself,
				// since Files.delete fails on a non-empty directory.
				for (Path p : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
					Files.delete(p);
				}
			}
		}
		sender = Functions.connect("3080755");
		receiver = Functions.connect("3149512");
	}

	@AfterEach
	void disconnect() {
		Functions.disconnect(sender);
		Functions.disconnect(receiver);
	}

	@Test
	void sendProgramDeliversItsThousandMessages() throws Exception {
		// The program is expected to have committed exactly 1000 identical messages, all from
		// 3080755.
		send.main(new String[0]);

		StringBuilder fromBank = new StringBuilder();
		for (int i = 0; i < 1000; i++) {
			assertEquals("message to send", Functions.recvMsg(receiver, fromBank, null));
			assertEquals("3080755", fromBank.toString());
		}
		// Null means the queue is empty, so no extra message was sent.
		assertNull(Functions.recvMsg(receiver, fromBank, null));
	}

	@Test
	void connectRefusalsAndUnknownHandles() throws Exception {
		FunctionException e = assertThrows(FunctionException.class, () -> Functions.connect(""));
		assertEquals(1001, e.retCode);
		assertEquals("bank code is empty or longer than 12 bytes", e.retInfo);
		// A null code fails before any return-code check.
		assertThrows(NullPointerException.class, () -> Functions.connect(null));

		Functions.disconnect(sender);
		// Once disconnected, a handle is rejected with 1002 instead of being reused.
		e = assertThrows(FunctionException.class, () -> Functions.commit(sender));
		assertEquals(1002, e.retCode);
		assertEquals("unknown or disconnected connection handle", e.retInfo);
	}

	@Test
	void sendAndReceiveInOrderPerQueue() throws Exception {
		String chinese = "地面中间件消息".repeat(20); // 280 bytes in GBK
		Functions.sendMsg(sender, "3149512", "first", null);
		Functions.sendMsg(sender, "3149512", chinese, null);
		Functions.sendMsg(sender, "3149512", "urgent one", "urgent");
		Functions.commit(sender);

		// Prefilled text shows that recvMsg replaces the builder's contents rather than appending.
		StringBuilder fromBank = new StringBuilder("other text");
		assertEquals("first", Functions.recvMsg(receiver, fromBank, null));
		assertEquals("3080755", fromBank.toString());
		assertEquals(chinese, Functions.recvMsg(receiver, null, null));
		// The default queue is empty, yet the urgent message waits separately in its own named
		// queue.
		assertNull(Functions.recvMsg(receiver, fromBank, null));
		assertEquals("urgent one", Functions.recvMsg(receiver, fromBank, "urgent"));
		assertNull(Functions.recvMsg(receiver, fromBank, "urgent"));
	}

	@Test
	void rollbackUndoesSendsAndReceives() throws Exception {
		Functions.sendMsg(sender, "3149512", "dropped", null);
		// Rollback discards the uncommitted send.
		Functions.rollback(sender);
		Functions.sendMsg(sender, "3149512", "kept", null);
		Functions.commit(sender);

		assertEquals("kept", Functions.recvMsg(receiver, null, null));
		// Rolling back a receive puts the message back, so it is read again.
		Functions.rollback(receiver);
		assertEquals("kept", Functions.recvMsg(receiver, null, null));
		Functions.commit(receiver);
		assertNull(Functions.recvMsg(receiver, null, null));
	}

	@Test
	void damagedMessageComesWithItsData() throws Exception {
		Functions.sendMsg(sender, "3149512", "hello", null);
		Functions.commit(sender);
		List<Path> stored;
		try (Stream<Path> files = Files.walk(SPOOL)) {
			stored = files.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		byte[] data = Files.readAllBytes(stored.get(0));
		// Changing the file's last byte must surface as "hellX" in the exception. Both byte fields
		// keep their GBK bytes with a trailing NUL.
		data[data.length - 1] = 'X';
		Files.write(stored.get(0), data);

		WithDataFunctionException e = assertThrows(WithDataFunctionException.class,
				() -> Functions.recvMsg(receiver, new StringBuilder(), null));
		assertEquals("3080755\0", new String(e.fromBank, "GBK"));
		assertEquals("hellX\0", new String(e.msg, "GBK"));
	}

	@Test
	void unencodableMessageIsNotSent() throws Exception {
		// The emoji has no GBK encoding. The commit and empty read then show that nothing was
		// queued.
		assertThrows(CharacterCodingException.class, () -> Functions.sendMsg(sender, "3149512", "smile \uD83D\uDE00", null));
		Functions.commit(sender);
		assertNull(Functions.recvMsg(receiver, null, null));
	}
}
