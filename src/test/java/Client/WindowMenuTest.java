/*
 * Drives the window's menu and connection indicator, and reads the results from the log, the
 * indicator and both folders. Reconnect tests stop and restart the server process on the same port
 * between clicks. Dialog tests click through invokeLater and then look for a showing JDialog among
 * all windows. Exit is tested in a child JVM, since ending the program would end the test run.
 */
package Client;

import static Client.SyncFixture.await;
import static Client.SyncFixture.awaitWatch;
import static Client.SyncFixture.log;
import static Client.SyncFixture.menuItem;
import static Client.SyncFixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import Client.db.DBHelper;

/**
 * Окно клиента: Menu → Reconnect, Settings, About, Exit и индикатор соединения.
 */
class WindowMenuTest {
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

	boolean indicatorGreen() {
		// Reads the isConnected flag of the Indicator, which sits as the first child of the
		// window's top panel.
		return ((Indicator) client.appWindow.top.getComponent(0)).isConnected;
	}

	void reconnect() throws Exception {
		// invokeAndWait keeps the test waiting until the click has been handled, so the assertions
		// see the reconnect result.
		SwingUtilities.invokeAndWait(() -> menuItem(client, "Reconnect").doClick());
	}

	void assertNewFileReachesServer(String name) throws Exception {
		Files.writeString(fx.root.resolve(name), name);
		assertTrue(await(10, () -> Files.exists(fx.server.resolve(name))), name);
		// Файл уходит дважды (создание и изменение): ждём второй отправки до остановки заглушки.
		assertTrue(await(10, () -> log(client).contains("Файл \"" + name + "\" скопирован на сервер.")));
	}

	@Test
	void reconnectConnectsAndGoesOnSyncing() throws Exception {
		// Skipped off amd64, because the watcher is needed for the later uploads.
		assumeTrue(System.getProperty("os.arch").equals("amd64"), "libjnotify.so есть только для x86-64");
		client = new Client_2();
		assertTrue(log(client).contains("Сервер не отвечает."));
		assertFalse(indicatorGreen());

		fx.startStub();
		reconnect();
		assertTrue(log(client).contains("Начальная синхронизация с сервером завершена."));
		assertTrue(indicatorGreen());
		awaitWatch(client);
		assertNewFileReachesServer("first.txt");

		// Stopping and restarting on the same port drops the old connection, so Reconnect must
		// build a new one.
		fx.stopStub();
		fx.startStub();
		reconnect();
		assertTrue(indicatorGreen());
		awaitWatch(client);
		assertNewFileReachesServer("second.txt");
	}

	@Test
	void reconnectWithServerAheadSyncsBeforeTheWatcherSendsAgain() throws Exception {
		assumeTrue(System.getProperty("os.arch").equals("amd64"), "libjnotify.so есть только для x86-64");
		// Ten hours back, so t plus two hours is still in the past.
		long t = System.currentTimeMillis() - 10 * 3600_000L;
		write(fx.root.resolve("changed.txt"), "было", t);
		write(fx.root.resolve("edited.txt"), "было", t);
		fx.startStub();
		client = new Client_2();
		awaitWatch(client);

		// The server goes down while the watcher runs. Its folder then gets a newer changed.txt,
		// and its number jumps to 100 so it leads at the next connection.
		fx.stopStub();
		write(fx.server.resolve("changed.txt"), "серверное", t + 3600_000L);
		Files.writeString(fx.dir.resolve("server.syncnum"), "100");
		// A local edit newer than both copies, made while the server is down, so its send fails
		// and is logged.
		write(fx.root.resolve("edited.txt"), "правка", t + 7200_000L);
		// Отправка правки на остановленный сервер не удаётся.
		assertTrue(await(10, () -> log(client).contains("Произошла ошибка отправки файла \"edited.txt\".")));
		fx.startStub();
		// Без invokeAndWait: зависшее переподключение должно уронить тест, а не повесить его.
		SwingUtilities.invokeLater(() -> menuItem(client, "Reconnect").doClick());
		// split with limit -1 keeps empty trailing parts, so 3 parts mean exactly two completion
		// messages: the first start and the reconnect.
		assertTrue(await(60, () -> log(client).split("Начальная синхронизация с сервером завершена.", -1).length == 3));

		// Even though the local edit is newer, the leading server keeps its copy; the edit
		// survives locally only as .bak and is never uploaded.
		assertEquals("правка", Files.readString(fx.root.resolve("edited.txt.bak")));
		assertEquals("было", Files.readString(fx.server.resolve("edited.txt")));
		assertFalse(Files.exists(fx.server.resolve("edited.txt.bak")));
		assertEquals("серверное", Files.readString(fx.root.resolve("changed.txt")));
		// 101 is the server's 100 plus one for this sync, matched by the local database.
		assertEquals(101, fx.serverSyncNum());
		assertEquals(101, DBHelper.getSyncNum());
		awaitWatch(client);
		// The watcher must work again after the reconnect.
		assertNewFileReachesServer("after.txt");
	}

	/** Нажимает пункт меню (модальный диалог блокирует EDT) и ждёт открытый диалог. */
	JDialog openDialog(String item) throws Exception {
		// No server is started here; the dialogs do not need a connection.
		client = new Client_2();
		// invokeLater, because showing a modal dialog does not return until it is closed, and
		// invokeAndWait would block the test.
		SwingUtilities.invokeLater(() -> menuItem(client, item).doClick());
		List<JDialog> found = new ArrayList<>();
		// Takes the first showing JDialog in window order and stops polling.
		assertTrue(await(10, () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					found.add((JDialog) w);
					return true;
				}
			}
			return false;
		}));
		return found.get(0);
	}

	/**
	 * Depth-first and in component order, so the field order in the Settings dialog is preserved.
	 */
	static <T> List<T> find(Container container, Class<T> type, List<T> found) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				find((Container) c, type, found);
			}
		}
		return found;
	}

	@Test
	void settingsShowsServerAndFolderFromClientConf() throws Exception {
		JDialog dialog = openDialog("Settings");

		assertEquals("Client settings", dialog.getTitle());
		List<String> texts = new ArrayList<>();
		find(dialog, JTextField.class, new ArrayList<>()).forEach(f -> texts.add(f.getText()));
		// Expected order is address, port, then root folder with its trailing "/".
		assertEquals(List.of("127.0.0.1", Integer.toString(fx.port), fx.root + "/"), texts);
	}

	@Test
	void aboutOpensItsDialog() throws Exception {
		JDialog dialog = openDialog("About");

		JOptionPane pane = find(dialog, JOptionPane.class, new ArrayList<>()).get(0);
		assertTrue(pane.getMessage().toString().contains("О приложении"));
	}

	@Test
	void exitEndsTheProgram() throws Exception {
		Path work = Files.createDirectories(fx.dir.resolve("work"));
		// The child reads client.conf from its own working directory, so it gets a copy in a fresh
		// folder.
		Files.copy(Paths.get("client.conf"), work.resolve("client.conf"));
		Process child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), ExitMain.class.getName())
				.directory(work.toFile()).inheritIO().start();

		// Exit code 0 comes from closing the window; the child's own fallback exit uses 3, so any
		// other result fails.
		assertTrue(child.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, child.exitValue());
	}

	/** Программа в отдельном процессе: открывает окно и выбирает Menu → Exit. */
	public static class ExitMain {
		public static void main(String[] args) throws Exception {
			Client_2 client = new Client_2();
			// The click sends WINDOW_CLOSING through ExitMenuListener, which should end the JVM
			// before the sleep runs out.
			SwingUtilities.invokeAndWait(() -> menuItem(client, "Exit").doClick());
			Thread.sleep(10000);
			System.exit(3);
		}
	}
}
