/*
 * Builds what every sync test needs. It generates keys once with make-keys.sh and creates a temp
 * folder with a client root and a server folder. It reserves a free port and writes client.conf in
 * the current working directory, pointing at the root and the keys. startStub launches
 * FileServerStub.java as a separate JVM and waits for "LISTENING" in its log; stopStub and close
 * end it and dispose every window. Static helpers write files with chosen times, read the client's
 * log area, find menu items and poll conditions.
 */
package Client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.function.BooleanSupplier;

import javax.swing.JMenuItem;
import javax.swing.JTextArea;

/**
 * Общие шаги тестов: ключи из stubs/make-keys.sh, заглушка сервера stubs/FileServerStub.java как
 * отдельный процесс, client.conf и db.sqlite в рабочей папке тестов, чтение окна клиента.
 */
class SyncFixture {
	/**
	 * Taken from the basedir property when set, otherwise two levels above the working directory.
	 */
	static final Path BASE = Paths.get(System.getProperty("basedir", "../..")).toAbsolutePath();
	static final Path KEYS = BASE.resolve("target/testkeys");
	static final String PASS = "changeit";

	final Path dir;
	final Path root;
	final Path server;
	final int port;
	Process stub;

	SyncFixture() throws Exception {
		// The script runs only when ca.p12 is absent, so one key set serves all tests.
		if (!Files.exists(KEYS.resolve("ca.p12"))) {
			assertTrue(new ProcessBuilder("bash", BASE.resolve("stubs/make-keys.sh").toString(), KEYS.toString(), PASS)
					.inheritIO().start().waitFor() == 0);
		}
		dir = Files.createTempDirectory("fileclient");
		root = Files.createDirectories(dir.resolve("root"));
		server = Files.createDirectories(dir.resolve("server"));
		// Port 0 makes the OS pick a free port; the socket is closed at once so the server process
		// can bind it later.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Every fixture starts without a local database, so the client's sync number starts at 0.
		Files.deleteIfExists(Paths.get("db.sqlite"));
		// The trailing "/" matters because SSLClient.receiveRawFile appends the received name
		// directly to getRootDir.
		writeConf(root + "/", "serverport=" + port, "keyStoreType=pkcs12");
	}

	static void writeConf(String rootDir, String port, String storeType) throws IOException {
		// port and storeType arrive as whole "key=value" lines, which lets tests pass bad values.
		// The final "" ends the file with a newline.
		Files.writeString(Paths.get("client.conf"), String.join("\n", "rootDir=" + rootDir, "serveraddress=127.0.0.1",
				port, storeType, "keyStore=" + KEYS.resolve("client.p12"), "keyStorePass=" + PASS,
				"caKeyStore=" + KEYS.resolve("ca.p12"), "caStorePass=" + PASS, ""));
	}

	void startStub() throws Exception {
		Path log = dir.resolve("stub.log");
		// Uses the java launcher of the running JDK. Its output goes to stub.log so readiness can
		// be polled from the file.
		stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				BASE.resolve("stubs/FileServerStub.java").toString(), Integer.toString(port), server.toString(),
				KEYS.resolve("server.p12").toString(), KEYS.resolve("ca.p12").toString(), PASS)
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		assertTrue(await(60, () -> {
			try {
				// Before the log file exists readString throws; that counts as "not ready" until
				// the 60 s run out.
				return Files.readString(log).contains("LISTENING");
			} catch (IOException e) {
				return false;
			}
		}), "заглушка сервера не запустилась");
	}

	void stopStub() throws InterruptedException {
		if (stub != null) {
			stub.destroy();
			// Waiting for exit makes sure the old process is gone before a following startStub
			// reuses the same port.
			stub.waitFor();
		}
	}

	/** Останавливает заглушку и закрывает окна клиентов теста. */
	void close() throws InterruptedException {
		stopStub();
		// Disposes every window in this JVM, dialogs included, so one test's windows do not leak
		// into the next.
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			w.dispose();
		}
	}

	int serverSyncNum() throws IOException {
		// trim tolerates a trailing newline around the saved number.
		return Integer.parseInt(Files.readString(dir.resolve("server.syncnum")).trim());
	}

	static Path write(Path file, String text, long lastModified) throws IOException {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
		// The time is set after writing, because writing the text would overwrite it.
		Files.setLastModifiedTime(file, FileTime.fromMillis(lastModified));
		return file;
	}

	static long mtime(Path file) throws IOException {
		return Files.getLastModifiedTime(file).toMillis();
	}

	static String log(Client_2 client) {
		try {
			// jtaLog is a field of ClientWindow, so it is read through reflection with access
			// forced on.
			Field field = ClientWindow.class.getDeclaredField("jtaLog");
			field.setAccessible(true);
			return ((JTextArea) field.get(client.appWindow)).getText();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static JMenuItem menuItem(Client_2 client, String text) {
		// Only the first menu of the menu bar is searched; an unknown text fails the test.
		for (java.awt.Component c : client.appWindow.frame.getJMenuBar().getMenu(0).getMenuComponents()) {
			if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(text)) {
				return (JMenuItem) c;
			}
		}
		throw new AssertionError("нет пункта меню " + text);
	}

	/** Ждёт, пока поток FilesWatchService поставит наблюдение JNotify. */
	static void awaitWatch(Client_2 client) throws InterruptedException {
		// watchId stays -1 until the watch is registered.
		assertTrue(await(10, () -> client.fws.watchId != -1), "наблюдение JNotify не поставлено");
	}

	/**
	 * Ждёт, пока наблюдатель доделает отправки (JNotify шлёт и лишние события "<имя>/"): журнал окна
	 * не меняется 1 с. Файл, пропавший посреди своей отправки, сбивает обмен с сервером.
	 */
	static void awaitQuiet(Client_2 client) throws InterruptedException {
		// At most 10 one-second rounds: the log must stay unchanged for a whole second, otherwise
		// the test fails after about 10 s.
		for (int i = 0; i < 10; i++) {
			String before = log(client);
			Thread.sleep(1000);
			if (before.equals(log(client))) {
				return;
			}
		}
		throw new AssertionError("наблюдатель не затих");
	}

	static boolean await(int seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(100);
		}
		// One last check after the deadline, so a condition that turned true during the final
		// sleep still counts.
		return condition.getAsBoolean();
	}
}
