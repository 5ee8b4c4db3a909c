/*
 * Checks the start-up sync that building a Client_2 performs: each test lays out files in fx.root
 * (client side) and fx.server, starts the server process, constructs the client, then inspects
 * both folders, server.syncnum and the window log. The assertions follow the constructor directly,
 * so the tests rely on the initial exchange being finished when it returns. Which side wins is
 * driven by the sync numbers. With no server.syncnum the client's folder is pushed to the server.
 * With server.syncnum at 5 against the freshly deleted local database, the server's folder is
 * pulled down and both numbers end at 6.
 */
package Client;

import static Client.SyncFixture.log;
import static Client.SyncFixture.mtime;
import static Client.SyncFixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import Client.db.DBHelper;

/**
 * Запуск клиента и начальная синхронизация (FileClient.main строит Client_2) с заглушкой сервера.
 */
class InitialSyncTest {
	/**
	 * One hour in milliseconds. Times are shifted by whole hours so each newer/older comparison is
	 * clear-cut and stays in the past.
	 */
	static final long HOUR = 3_600_000L;
	SyncFixture fx;
	Client_2 client;

	@BeforeEach
	void setUp() throws Exception {
		fx = new SyncFixture();
	}

	@AfterEach
	void tearDown() throws Exception {
		fx.close();
	}

	@Test
	void startUploadsTheRootFolderToAnEmptyServer() throws Exception {
		long t = System.currentTimeMillis() - HOUR;
		// Modification times are set explicitly because the test later checks that they arrive
		// unchanged on the server.
		write(fx.root.resolve("a.txt"), "первый", t);
		write(fx.root.resolve("sub/b.txt"), "второй", t - HOUR);
		// The server starts only after the files exist, so the client meets them on its very first
		// connection.
		fx.startStub();

		client = new Client_2();

		assertEquals("первый", Files.readString(fx.server.resolve("a.txt")));
		assertEquals("второй", Files.readString(fx.server.resolve("sub/b.txt")));
		// sendRawFile puts lastModified into the file header, so the server copy must keep exactly
		// t and t - HOUR.
		assertEquals(t, mtime(fx.server.resolve("a.txt")));
		assertEquals(t - HOUR, mtime(fx.server.resolve("sub/b.txt")));
		// After a completed sync both sides must hold the same number.
		assertEquals(DBHelper.getSyncNum(), fx.serverSyncNum());
		assertTrue(log(client).contains("Начальная синхронизация с сервером завершена."));
		assertEquals("FileClient (вер.0.1.1)", client.appWindow.frame.getTitle());
	}

	@Test
	void clientLeadsDeletesWhatItLacksAndUploadsChanges() throws Exception {
		long t = System.currentTimeMillis() - HOUR;
		write(fx.root.resolve("same.txt"), "новое", t);
		// An empty folder has no file to carry it, so it is expected to be created on the server
		// as a directory.
		Files.createDirectories(fx.root.resolve("kept"));
		// The server copy is an hour older and differs in text; the client copy must replace it
		// and bring its own time t.
		write(fx.server.resolve("same.txt"), "старое", t - HOUR);
		write(fx.server.resolve("only-server.txt"), "x", t);
		// Whole folders absent on the client must go, including their contents.
		write(fx.server.resolve("gone/inside.txt"), "x", t);
		fx.startStub();

		client = new Client_2();

		assertEquals("новое", Files.readString(fx.server.resolve("same.txt")));
		assertEquals(t, mtime(fx.server.resolve("same.txt")));
		assertFalse(Files.exists(fx.server.resolve("only-server.txt")));
		assertFalse(Files.exists(fx.server.resolve("gone")));
		assertTrue(Files.isDirectory(fx.server.resolve("kept")));
		assertEquals(DBHelper.getSyncNum(), fx.serverSyncNum());
	}

	@Test
	void serverLeadsDownloadsKeepsNewerLocalCopyAndDeletesLocalExtras() throws Exception {
		// Ten hours back, so t + HOUR used below is still in the past.
		long t = System.currentTimeMillis() - 10 * HOUR;
		write(fx.server.resolve("new.txt"), "с сервера", t);
		write(fx.server.resolve("older.txt"), "свежее", t);
		write(fx.server.resolve("edited.txt"), "серверное", t);
		write(fx.server.resolve("docs/d.txt"), "документ", t);
		// The local copy is older than the server's, so it is simply overwritten.
		write(fx.root.resolve("older.txt"), "устаревшее", t - HOUR);
		// The local copy is newer than the server's. The server version still wins, but the local
		// text must survive as edited.txt.bak.
		write(fx.root.resolve("edited.txt"), "правка", t + HOUR);
		write(fx.root.resolve("local-only.txt"), "x", t);
		Files.createDirectories(fx.root.resolve("extra"));
		// Server number 5 against the local 0 makes the server lead; 471-472 expect both to end at
		// 6.
		Files.writeString(fx.dir.resolve("server.syncnum"), "5");
		fx.startStub();

		client = new Client_2();

		Path root = fx.root;
		assertEquals("с сервера", Files.readString(root.resolve("new.txt")));
		assertEquals(t, mtime(root.resolve("new.txt")));
		assertEquals("свежее", Files.readString(root.resolve("older.txt")));
		assertEquals(t, mtime(root.resolve("older.txt")));
		assertEquals("серверное", Files.readString(root.resolve("edited.txt")));
		assertEquals("правка", Files.readString(root.resolve("edited.txt.bak")));
		assertEquals("документ", Files.readString(root.resolve("docs/d.txt")));
		assertFalse(Files.exists(root.resolve("local-only.txt")));
		assertFalse(Files.exists(root.resolve("extra")));
		assertEquals(6, fx.serverSyncNum());
		assertEquals(6, DBHelper.getSyncNum());
	}

	@Test
	void rootDirThatIsNotAFolderStopsBeforeConnecting() throws Exception {
		// rootDir names a folder that does not exist, and no server is started.
		SyncFixture.writeConf(fx.dir.resolve("missing") + "/", "serverport=" + fx.port, "keyStoreType=pkcs12");

		client = new Client_2();
		// invokeAndWait runs the click on the event dispatch thread and returns once it is
		// handled.
		SwingUtilities.invokeAndWait(() -> SyncFixture.menuItem(client, "Reconnect").doClick());

		assertTrue(log(client).contains("Неверно указана директория"));
		// sslclient stays null, so the folder check comes before any connection object is made.
		assertEquals(null, client.sslclient);
	}

	@Test
	void serverRefusingTheSyncNumberStopsBeforeReady() throws Exception {
		// Заглушка не может сохранить номер: его файл ссылается в несуществующую папку.
		Files.createSymbolicLink(fx.dir.resolve("server.syncnum"), fx.dir.resolve("missing/syncnum"));
		fx.startStub();

		client = new Client_2();

		// Saving the number fails on the server side, so the client must stop before reporting
		// completion.
		assertTrue(log(client).contains("Не удалось синхронизировать версию синхронизации на сервере."));
		assertFalse(log(client).contains("Начальная синхронизация с сервером завершена."));
	}

	@Test
	void serverNotListeningIsReported() throws Exception {
		// No server is started, so nothing listens on fx.port. SSLClient.run closes the socket on
		// failure, which makes isConnected false.
		client = new Client_2();

		assertTrue(log(client).contains("Сервер не отвечает."));
		assertFalse(client.sslclient.isConnected());
	}
}
