/*
 * Covers live sync after start-up. Each step changes something under fx.root and polls fx.server
 * for up to 10 s until the change shows up. Between steps, awaitQuiet lets the watcher finish its
 * pending sends, because a file that disappears in the middle of its own send derails the exchange
 * with the server. The tests run only on amd64, where the JNotify native library exists.
 */
package Client;

import static Client.SyncFixture.await;
import static Client.SyncFixture.awaitQuiet;
import static Client.SyncFixture.awaitWatch;
import static Client.SyncFixture.log;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Живая синхронизация после SRV_READY: FilesWatchService (JNotify) отправляет изменения корневой
 * папки. libjnotify.so из jar JNotify есть только для x86-64.
 */
class LiveSyncTest {
	SyncFixture fx;
	Client_2 client;

	@BeforeEach
	void setUp() throws Exception {
		// assumeTrue skips rather than fails the test. fx then stays null, which is why tearDown
		// checks it.
		assumeTrue(System.getProperty("os.arch").equals("amd64"), "libjnotify.so есть только для x86-64");
		fx = new SyncFixture();
		// a.txt exists before start, so the initial sync uploads it and the first step has a file
		// to edit.
		Files.writeString(fx.root.resolve("a.txt"), "было");
		fx.startStub();
		client = new Client_2();
		// Changes made before the watch is registered would go unseen, so every test waits for it.
		awaitWatch(client);
	}

	@AfterEach
	void tearDown() throws Exception {
		if (fx != null) {
			fx.close();
		}
	}

	boolean serverHas(String name, String text) {
		try {
			return Files.readString(fx.server.resolve(name)).equals(text);
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	void changesInTheRootFolderReachTheServer() throws Exception {
		Files.writeString(fx.root.resolve("a.txt"), "стало");
		assertTrue(await(10, () -> serverHas("a.txt", "стало")));
		awaitQuiet(client);
		// Новое сохранение меньше чем через 5 с после прошлой отправки тоже уходит.
		Files.writeString(fx.root.resolve("a.txt"), "снова");
		assertTrue(await(10, () -> serverHas("a.txt", "снова")));

		Files.writeString(fx.root.resolve("c.txt"), "новый");
		assertTrue(await(10, () -> serverHas("c.txt", "новый")));
		awaitQuiet(client);

		// A rename must show up on the server as the new name present and the old name gone, not
		// as a copy.
		Files.move(fx.root.resolve("c.txt"), fx.root.resolve("d.txt"));
		assertTrue(await(10, () -> serverHas("d.txt", "новый") && !Files.exists(fx.server.resolve("c.txt"))));
		awaitQuiet(client);

		Files.delete(fx.root.resolve("d.txt"));
		assertTrue(await(10, () -> !Files.exists(fx.server.resolve("d.txt"))));

		Files.createDirectory(fx.root.resolve("empty"));
		assertTrue(await(10, () -> Files.isDirectory(fx.server.resolve("empty"))));

		// The tree is built outside the root and moved in as one folder. The server must still
		// receive the nested folders and files, and 592 checks that "m/n" was created.
		Path outside = Files.createDirectories(fx.dir.resolve("outside/m/n/o"));
		Files.writeString(fx.dir.resolve("outside/m/f.txt"), "в папке");
		Files.writeString(outside.resolve("l.txt"), "ниже");
		Files.move(fx.dir.resolve("outside/m"), fx.root.resolve("m"));
		assertTrue(await(10, () -> serverHas("m/f.txt", "в папке") && serverHas("m/n/o/l.txt", "ниже")));

		String log = log(client);
		assertTrue(log.contains("\"c.txt\" успешно переименован в \"d.txt\" на сервере."));
		assertTrue(log.contains("Файл \"d.txt\" удален с сервера."));
		assertTrue(log.contains("Директория \"m/n\" успешно создана на сервере."));
		// Once everything is sent, the watcher's pending actions queue must be empty.
		assertTrue(client.fws.actions.isEmpty());
	}

	@Test
	void temporaryAndLockFilesAreNotSent() throws Exception {
		// Names shaped like editor temporary and lock files; none of them may reach the server.
		for (String name : new String[] {"~$x.docx", "x.tmp", ".x.swp", ".~lock.a.odt#"}) {
			Files.writeString(fx.root.resolve(name), "временный");
		}
		Files.writeString(fx.root.resolve("after.txt"), "после");
		assertTrue(await(10, () -> serverHas("after.txt", "после")));

		try (var files = Files.list(fx.server)) {
			// Exactly a.txt and after.txt: after.txt, written last, shows the watcher got past the
			// four ignored names.
			assertEquals(2, files.count());
		}
		assertFalse(log(client).contains("x.tmp"));

		// Сохранение через временный файл: x.tmp переименован поверх a.txt.
		Files.move(fx.root.resolve("x.tmp"), fx.root.resolve("a.txt"), StandardCopyOption.REPLACE_EXISTING);
		// Replacing a.txt by renaming an ignored file over it must still send a.txt's new content.
		assertTrue(await(10, () -> serverHas("a.txt", "временный")));
	}
}
