package Client;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Класс-обёртка TLS-соединения с сервером. По одному соединению идут текстовые сообщения (строки
 * UTF-8, оканчивающиеся "\n") и «сырые» файлы; сырые байты идут только после ответа READY другой
 * стороны, поэтому inMessage никогда не держит их в своём буфере.
 * Здесь же действия с файлами в рабочей папке клиента.
 */
public class SSLClient {
	private ClientSettings settings;
	private SSLSocket socket;
	private PrintWriter outMessage; // Поток для отправки сообщений серверу
	public BufferedReader inMessage; // Поток для чтения сообщений сервера

	SSLClient(ClientSettings settings) {
		this.settings = settings;
	}

	/**
	 * Подключается к серверу из настроек со своим ключом (keyStore) и доверенными сертификатами
	 * (caKeyStore). При любой ошибке соединения нет, и isConnected() даёт false.
	 */
	public void run() {
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(loadStore(settings.getKeyStore(), settings.getKeyStorePass()), settings.getKeyStorePass().toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(loadStore(settings.getCAStore(), settings.getCAStorePass()));
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

			socket = (SSLSocket) context.getSocketFactory().createSocket(settings.getServerAddress(), settings.getServerPort());
			socket.startHandshake();
			inMessage = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			outMessage = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
		} catch (IOException | GeneralSecurityException e) {
			System.out.println("Нет соединения с сервером: " + e.getMessage());
			close();
		}
	}

	private KeyStore loadStore(String file, String password) throws IOException, GeneralSecurityException {
		KeyStore store = KeyStore.getInstance(settings.getStoreType());
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, password.toCharArray());
		}
		return store;
	}

	private void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
		socket = null;
	}

	public boolean isConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	/**
	 * Закрывает соединение и подключается заново.
	 */
	public boolean reconnect() {
		close();
		run();
		return isConnected();
	}

	/**
	 * Отправка сообщения серверу
	 */
	public void sendMessage(String message) {
		if (outMessage != null) {
			outMessage.print(message + "\n");
			outMessage.flush();
		}
		System.out.println("CLIENT> " + message);
	}

	/**
	 * Следующая строка от сервера; пустая строка, если соединение закрыто или прервано.
	 */
	public String getMessage() {
		try {
			String msg = (inMessage != null) ? inMessage.readLine() : null;
			if (msg != null) {
				System.out.println("SERVER> " + msg);
				return msg;
			}
		} catch (IOException e) {
			System.out.println("Ошибка чтения сообщения сервера: " + e.getMessage());
		}
		return "";
	}

	/**
	 * Читает следующую строку и сравнивает её с ожидаемой.
	 */
	public boolean waitForMessage(String message) {
		return message.equals(getMessage());
	}

	public String getRootDir() {
		return settings.getRootDir();
	}

	public String getSeparator() {
		return File.separator;
	}

	/**
	 * Копирует ровно size байт (или до конца потока), возвращает число скопированных байт.
	 */
	private static long copy(InputStream in, OutputStream out, long size) throws IOException {
		byte[] buffer = new byte[Config.FILE_BUFF];
		long total = 0;
		while (total < size) {
			int length = in.read(buffer, 0, (int) Math.min(buffer.length, size - total));
			if (length < 0) {
				break;
			}
			out.write(buffer, 0, length);
			total += length;
		}
		return total;
	}

	/**
	 * Пишет размер (8 байт), время изменения (8 байт), имя файла в UTF-8 в поле из 512 байт,
	 * дополненном нулями, и затем содержимое файла, как ServerHandler.sendRawFile.
	 */
	public boolean sendRawFile(File file) {
		try (InputStream in = new FileInputStream(file)) {
			long size = file.length();
			OutputStream out = socket.getOutputStream();
			out.write(Helper.longToBytes(size));
			out.write(Helper.longToBytes(file.lastModified()));
			out.write(Arrays.copyOf(file.getName().getBytes(StandardCharsets.UTF_8), Config.FILENAME_BUFF));
			long sent = copy(in, out, size);
			out.flush();
			return sent == size;
		} catch (IOException e) {
			System.out.println("Ошибка отправки файла " + file + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Читает файл в формате sendRawFile и сохраняет его в рабочей папке.
	 */
	public boolean receiveRawFile() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] bytes = new byte[Long.BYTES];
			in.readFully(bytes);
			long size = Helper.bytesToLong(bytes);
			in.readFully(bytes);
			long lastModified = Helper.bytesToLong(bytes);
			byte[] name = new byte[Config.FILENAME_BUFF];
			in.readFully(name);
			File file = new File(getRootDir() + new String(name, StandardCharsets.UTF_8).trim());
			try (OutputStream out = new FileOutputStream(file)) {
				if (copy(in, out, size) != size) {
					return false;
				}
			}
			return file.setLastModified(lastModified);
		} catch (IOException e) {
			System.out.println("Ошибка приёма файла: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Принимает ровно size байт во временный файл; null, если данные пришли не полностью.
	 */
	public File receiveFile(long size) {
		try {
			File tmpFile = File.createTempFile("FileClient", ".tmp");
			try (OutputStream out = new FileOutputStream(tmpFile)) {
				if (copy(socket.getInputStream(), out, size) == size) {
					return tmpFile;
				}
			}
			tmpFile.delete();
		} catch (IOException e) {
			System.out.println("Ошибка приёма файла: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Переносит файл на место target, заменяя прежнюю копию.
	 */
	public boolean moveFile(File source, File target) {
		try {
			Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			System.out.println("Не удалось перенести файл в " + target + ": " + e.getMessage());
			return false;
		}
	}

	public boolean createDir(Path path) {
		try {
			Files.createDirectories(path);
			return true;
		} catch (IOException e) {
			System.out.println("Не удалось создать папку " + path + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Удаляет папку вместе с содержимым.
	 */
	public boolean deleteDir(File dir) {
		walk(dir).stream().sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		return !dir.exists();
	}

	public boolean deleteFile(File file) {
		return file.delete();
	}

	/**
	 * Сама папка dir (с пустым именем) и все папки под ней на любой глубине, родительские раньше
	 * вложенных, с именами относительно dir.
	 */
	public ArrayList<DirHandler> dirsList(File dir) {
		ArrayList<DirHandler> list = new ArrayList<DirHandler>();
		for (Path p : walk(dir)) {
			if (Files.isDirectory(p)) {
				list.add(new DirHandler(p.toFile().lastModified(), dir.toPath().relativize(p)));
			}
		}
		return list;
	}

	/**
	 * Все файлы под папкой dir на любой глубине, с именами относительно dir.
	 */
	public ArrayList<FileHandler> filesList(File dir) {
		ArrayList<FileHandler> list = new ArrayList<FileHandler>();
		for (Path p : walk(dir)) {
			if (Files.isRegularFile(p)) {
				list.add(new FileHandler(p.toFile().length(), p.toFile().lastModified(), dir.toPath().relativize(p)));
			}
		}
		return list;
	}

	/**
	 * Обход папки dir вместе с ней самой, родительские пути раньше вложенных.
	 */
	private static List<Path> walk(File dir) {
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			return paths.collect(Collectors.toList());
		} catch (IOException e) {
			System.out.println("Не удалось прочитать папку " + dir + ": " + e.getMessage());
			return new ArrayList<Path>();
		}
	}
}
