// Заглушка (stand-in) файлового сервера для FileClient: сам сервер — отдельная программа, которой
// здесь нет. Небольшой TLS-сервер, отвечающий на обмен клиента (Client.Protocol2 при начальной
// синхронизации, Client.FilesWatchService при живой): отдаёт и принимает файлы одной своей папки,
// номер синхронизации хранит в файле <папка>.syncnum рядом с ней.
// Запуск: java stubs/FileServerStub.java <порт> <папка> <keyStore.p12> <trustStore.p12> <пароль>
// (хранилища ключей делает stubs/make-keys.sh).

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Runs a TLS server that demands a client certificate, serves each accepted connection on its own
 * thread, and lets all of them share one folder and a sync-number file kept beside it. Each
 * session sends the sync number, then the folders and then the files under the folder, waiting for
 * the client's acknowledgement after each of these steps. It then answers line commands such as
 * MKDIR, DELFILE, RENAME, FILE and GETFILE until the stream ends.
 */
public class FileServerStub {

	static Path root;
	static Path syncFile;

	public static void main(String[] args) throws Exception {
		root = Paths.get(args[1]).toAbsolutePath().normalize();
		syncFile = root.resolveSibling(root.getFileName() + ".syncnum");
		Files.createDirectories(root);
		char[] pass = args[4].toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(args[2], pass), pass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(load(args[3], pass));
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(Integer.parseInt(args[0]));
		server.setNeedClientAuth(true);
		System.out.println("LISTENING " + args[0] + " " + root);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static KeyStore load(String file, char[] pass) throws Exception {
		KeyStore store = KeyStore.getInstance("pkcs12");
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, pass);
		}
		return store;
	}

	static int syncNum() throws IOException {
		return Files.exists(syncFile) ? Integer.parseInt(Files.readString(syncFile).trim()) : 0;
	}

	/** Имя клиента (с любым разделителем) в путь внутри папки сервера. */
	static Path resolve(String name) {
		return root.resolve(name.replace('\\', '/'));
	}

	static String relative(Path path) {
		return root.relativize(path).toString();
	}

	static String lastModified(Path path) throws IOException {
		return String.format("%013d", Files.getLastModifiedTime(path).toMillis());
	}

	static class Connection {
		final DataInputStream in;
		final OutputStream out;

		Connection(Socket socket) throws IOException {
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = socket.getOutputStream();
		}

		void send(String line) throws IOException {
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		/** Строка до "\n"; null в конце потока. Байты после строки остаются в потоке. */
		String read() throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != '\n') {
				if (b < 0) {
					return null;
				}
				line.write(b);
			}
			return line.toString(StandardCharsets.UTF_8).replaceAll("\r$", "");
		}

		long readLong() throws IOException {
			byte[] bytes = new byte[8];
			in.readFully(bytes);
			return ByteBuffer.wrap(bytes).getLong();
		}
	}

	static void serve(Socket socket) {
		try (socket) {
			Connection c = new Connection(socket);
			c.send("SYNC_VERSION:" + syncNum());
			if (!"SYNC_VERSION_RECEIVED".equals(c.read())) {
				return;
			}
			c.send("FILES_ON_SERVER");
			List<Path> paths;
			try (Stream<Path> walk = Files.walk(root)) {
				paths = walk.filter(p -> !p.equals(root)).collect(Collectors.toList());
			}
			for (Path p : paths) {
				if (Files.isDirectory(p)) {
					c.send("DIR:" + lastModified(p) + ":" + relative(p));
				}
			}
			for (Path p : paths) {
				if (Files.isRegularFile(p)) {
					c.send("FILE:" + Files.size(p) + ":" + lastModified(p) + ":" + relative(p));
				}
			}
			c.send("END_OF_FILES_ON_SERVER");
			if (!"FILES_LIST_RECEIVED".equals(c.read())) {
				return;
			}
			String line;
			while ((line = c.read()) != null) {
				System.out.println("CLIENT> " + line);
				String[] cmd = line.split(":", 2);
				String arg = cmd.length > 1 ? cmd[1] : "";
				switch (cmd[0]) {
					case "SET_SYNC_VERSION" -> c.send(setSyncNum(arg));
					case "MKDIR" -> c.send(mkdir(resolve(arg)));
					case "DELFILE" -> c.send(delete(resolve(arg)));
					case "RENAME" -> {
						String to = c.read();
						c.send(to != null && to.startsWith("RENAME_TO:") && rename(resolve(arg), resolve(to.substring(10)))
								? "RENAME_OK" : "RENAME_ERROR");
					}
					case "FILE" -> receiveFile(c, arg);
					case "GETFILE" -> sendFile(c, resolve(arg));
					case "CLNT_READY" -> c.send("SRV_READY");
					default -> System.out.println("Неизвестная команда: " + line);
				}
			}
		} catch (IOException e) {
			System.out.println("Соединение прервано: " + e.getMessage());
		}
	}

	static synchronized String setSyncNum(String value) {
		try {
			int num = Integer.parseInt(value);
			Files.writeString(syncFile, Integer.toString(num));
			return "SYNC_VERSION:" + num;
		} catch (NumberFormatException | IOException e) {
			return "SYNC_VERSION_ERROR";
		}
	}

	static String mkdir(Path dir) {
		if (Files.isDirectory(dir)) {
			return "DIR_EXISTS";
		}
		return dir.toFile().mkdirs() ? "DIR_CREATED" : "DIR_DOES_NOT_CREATED";
	}

	static String delete(Path path) throws IOException {
		if (Files.isDirectory(path)) {
			try (Stream<Path> walk = Files.walk(path)) {
				walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
			return Files.exists(path) ? "DIR_DELETE_ERROR" : "DIR_DELETED";
		}
		if (Files.exists(path)) {
			return path.toFile().delete() ? "FILE_DELETED" : "FILE_DELETE_ERROR";
		}
		return "NO_FILE_ON_SERVER";
	}

	static boolean rename(Path from, Path to) {
		try {
			Files.move(from, to);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** FILE:<размер>:<время>:<имя> — приём файла от клиента. */
	static void receiveFile(Connection c, String arg) throws IOException {
		String[] info = arg.split(":", 3);
		long size = Long.parseLong(info[0]);
		c.send("REPLY:" + size);
		if (!"READY".equals(c.read())) {
			return;
		}
		c.send("READY");
		long rawSize = c.readLong();
		long rawTime = c.readLong();
		c.in.readFully(new byte[512]);
		Path target = resolve(info[2]);
		Files.createDirectories(target.getParent());
		Path tmp = Files.createTempFile(target.getParent(), ".upload", null);
		try (OutputStream file = Files.newOutputStream(tmp)) {
			byte[] buffer = new byte[4096];
			for (long left = rawSize; left > 0; ) {
				int n = c.in.read(buffer, 0, (int) Math.min(buffer.length, left));
				if (n < 0) {
					throw new IOException("файл получен не полностью");
				}
				file.write(buffer, 0, n);
				left -= n;
			}
		}
		if (rawSize != size) {
			Files.delete(tmp);
			c.send("FILE_RECEIVING_ERROR");
			return;
		}
		Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
		Files.setLastModifiedTime(target, FileTime.fromMillis(Long.parseLong(info[1])));
		c.send("FILE_RECEIVED");
		System.out.println("Принят файл " + info[2] + " (" + size + " байт, время файла " + rawTime + ")");
	}

	/** GETFILE:<имя> — отправка файла клиенту. */
	static void sendFile(Connection c, Path file) throws IOException {
		if (!Files.isRegularFile(file)) {
			c.send("NO_FILE");
			return;
		}
		long size = Files.size(file);
		c.send("FILEINFO:" + size + ":" + Files.getLastModifiedTime(file).toMillis());
		String reply = c.read();
		if (reply == null || !reply.startsWith("REPLY:" + size + ":")) {
			c.send("ERROR_REPLAY");
			return;
		}
		c.send("READY");
		if (!"READY".equals(c.read())) {
			return;
		}
		Files.copy(file, c.out);
		c.out.flush();
		System.out.println("Отправлен файл " + relative(file) + ": " + c.read());
	}
}
