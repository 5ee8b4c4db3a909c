package Client;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class FileSyncHelper {

	/**
	 * Resolves the root as the parent of rootDir + "_", so rootDir is expected to end with a
	 * separator. A name passes only if its canonical path lies strictly below that root, and the
	 * root itself is rejected. Any IOException while resolving counts as outside.
	 */
	private static boolean isInsideRoot(String rootDir, String name) {
		try {
			File base = new File(rootDir + "_").getCanonicalFile().getParentFile();
			File target = new File(rootDir + name).getCanonicalFile();
			return base != null && !target.equals(base) && target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Читает из канала, пока буфер не заполнится: поле заголовка может прийти по частям.
	 */
	private static void readFully(SocketChannel clientChannel, ByteBuffer buff) throws IOException {
		while (buff.hasRemaining()) {
			if (clientChannel.read(buff) < 0) {
				throw new EOFException("Соединение закрыто до конца заголовка файла.");
			}
		}
	}

	/**
	 * Wire order: an 8-byte size, an 8-byte last-modified time, a 512-byte name field, then the
	 * raw file bytes. This order and these widths must match ServerHandler.sendRawFile. Returns
	 * true only when the stored length equals the announced size.
	 */
	public static boolean receiveRawFile(SocketChannel clientChannel, String rootDir) {
		File file = null;
		boolean res = false;
		try {
			try {

				ByteBuffer buff = ByteBuffer.allocate(Long.BYTES);
				readFully(clientChannel, buff);
				buff.rewind();
				long filesize = Helper.bytesToLong(buff.array());
				System.out.println("size: " + filesize);

				buff = ByteBuffer.allocate(Long.BYTES); // Let's create a buffer for the bytes.
				readFully(clientChannel, buff); // Read from the channel into the buffer
				buff.rewind(); // reset the pointer to the beginning of the buffer
				long lastMod = Helper.bytesToLong(buff.array());
				System.out.println("lastModified: " + lastMod);
				
			    String filename = "";
				byte[] namebyte = new byte[Config.FILENAME_BUFF];
				ByteBuffer namebuff = ByteBuffer.allocate(Config.FILENAME_BUFF); // Let's create a buffer for the bytes.
				readFully(clientChannel, namebuff); // Read from the channel into the buffer
				namebuff.rewind(); // reset the pointer to the beginning of the buffer
				int position = 0;
				// Loop through the buffer to read all the bytes one by one.
				while (namebuff.hasRemaining()) { // While there are bytes to read
					namebyte[position] = namebuff.get(); // Copy the bytes one by one
					position = namebuff.position(); // Let's take the current position
				}
				filename = new String(namebyte, 0, position);
				filename = filename.trim();

				// Both the final name and its "_$$" temporary name must resolve inside the root,
				// since both are written.
				if (!isInsideRoot(rootDir, filename) || !isInsideRoot(rootDir, "_$$" + filename)) {
					System.out.println("(receiveRawFile) Недопустимое имя файла '" + filename + "'.");
					return res;
				}

				// A zero size means no data bytes follow, so the file is created directly. res
				// stays false on this path whether or not creation succeeds.
				if (filesize == 0) { // если передан пустой файл
					File newFile = new File(rootDir + filename);
					newFile.delete(); // прежнее содержимое файла не остаётся
					if (newFile.createNewFile()) {
						System.out.println("(receiveRawFile) Создан пустой файл '" + filename + "'.");
						return res;
					} else {
						System.out.println("(receiveRawFile) Ошибка создания пустого файла '" + filename + "'.");
						return res;
					}
				}

				// Data goes to a temporary name first, so a short transfer leaves the target name
				// untouched.
				String tmpfilename = "_$$" + filename;

				System.out.println("filename = " + filename);

				file = new File(rootDir + tmpfilename);

				InputStream is = null;
				OutputStream os = null;
				int bytestotal = 0;
				is = clientChannel.socket().getInputStream();
				os = new FileOutputStream(file);
				byte buffer[] = new byte[Config.FILE_BUFF];
				int length = 0;
				// Reads straight from the socket stream, never past filesize, so following bytes stay
				// in the stream. The loop stops as soon as exactly filesize bytes have arrived.
				while ((length = is.read(buffer, 0, (int) Math.min(buffer.length, filesize - bytestotal))) > 0) {
					os.write(buffer, 0, length);
					bytestotal += length;
					if (bytestotal == filesize) {
						os.close();
						file.setLastModified(lastMod);
						System.out.println("File received");
						break;
					} else if (bytestotal > filesize) {
						os.close();
						throw new FileSizeReceiveException("Expected and actual filesize not equals", bytestotal,
								filesize);
					}
				}
				os.close();

				// Checked against the bytes on disk; a 10000-byte file arrives as 4096 + 4096 +
				// 1808.
				if (file.length() == filesize) {
					// Файл полностью скопирован. Переименовываем его в целевое имя.
					File newFile = new File(rootDir + filename);
					if (file.renameTo(newFile)) {
						System.out.println("Файл скопирован успешно, ожидаемый и фактичекий размеры совпадают.");
					} else {
						System.out.println("Данные файла были скопированы успешно, но произошла ошибка доступа. " 
								+ "Временное имя скопированного файла: " + file.getName());
					}
					// Reached even when the rename fails: the data is complete and stays under its
					// "_$$" name.
					res = true;
					return res;
				} else {
					System.out.println("Внимание! Ожидаемый (" + filesize + ") и фактичекий (" + file.length()
							+ ") размеры файла не совпадают!");
					res = false;
					return res;
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (FileSizeReceiveException e) {
				e.printStackTrace();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return res;
	}
}
