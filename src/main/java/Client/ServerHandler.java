/*
 * Connects a socket channel to the server and sends text commands and raw files over it. Commands
 * are written as lines through a PrintWriter. sendRawFile writes a binary header (8-byte size,
 * 8-byte modification time, fixed name field) and then the content, in the field order
 * FileSyncHelper.receiveRawFile reads. sendRawFileReply sends a file and then waits for a
 * FILE_RECEIVED line from the BufferedReader. If connecting fails, the constructor returns early
 * and leaves clientChannel and both streams null.
 */
package Client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.ArrayList;

public class ServerHandler {
	SocketAddress address;
	SocketChannel clientChannel;
	private PrintWriter outMessage = null; // Поток для отправки сообщений серверу
	public BufferedReader inMessage = null; // Поток для чтения сообщений
	/**
	 * The UTF-8 file name must fit in this many bytes, because the header's name field has a fixed
	 * size.
	 */
	static final int FILENAME_BUFF = 512; // размер (bytes) под имя файла
	/**
	 * Chunk size used when copying file content into the channel.
	 */
	static final int FILE_BUFF = 4096; // размер (bytes) под буфер файла

	private String serveraddress;
	private int serverport;

	ServerHandler(String saddress, int sport, String dir){
		serveraddress = saddress;
		serverport = sport;

		try {
			address = new InetSocketAddress(serveraddress, serverport);
			clientChannel = SocketChannel.open(address);
		} catch (ConnectException e) {
			System.out.println("Нет соединения с сервером!");
			return;
		} catch (IOException e) {
			System.out.println("Неожиданная ошибка соединения с сервером.");
			e.printStackTrace();
			return;
		}	

		try {
			// The reader and writer wrap the channel's socket streams and use the platform default
			// charset.
			inMessage = new BufferedReader(new InputStreamReader(clientChannel.socket().getInputStream()));
			outMessage = new PrintWriter(clientChannel.socket().getOutputStream()); // Поток записи в канал
		} catch (IOException e) {
			System.out.println("Не удалось создать канал чтения/записи с сервером.");
			e.printStackTrace();
		}

		System.out.println("Соединение с севером установлено!");
	}

	/**
	 * Отправка сообщения серверу
	 */
	public void sendMessage(String message) {
		// flush is required because this PrintWriter was created without auto-flush.
		outMessage.println(message); // Добавляем сообщение на отправку
		outMessage.flush(); // Отправляем
		System.out.println("CLIENT> " + message);
	}

	public void readMessage(String message) {

	}

	public void sendFile(File file) {
		
	}

	public boolean sendRawFile(File file) {
		boolean result = false;
		// A missing file is rejected before any header byte is written.
		if (file == null || !file.exists()) {
			Logger.console("Ошибка! Возможно, файл не существует.");
			return false;
		}
		try (SeekableByteChannel fChan = Files.newByteChannel(file.toPath())) {
			String filename = file.getName();
			long size = file.length();
			// Zero-length files are refused, and nothing is written to the channel.
			if (size <= 0) {
				System.out.println("Ошибка! Размер файла меньше или равен нолю.");
				return false;
			}

			Logger.console("(sendRawFile) Передается файл \"" + filename + "\" (" + size + " bytes)");

			// Header field 1 holds the file size as 8 bytes from Helper.longToBytes.
			ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES); // выделить буфер под размер файла в байтах
			buffer.put(Helper.longToBytes(file.length()));
			buffer.rewind();
			clientChannel.write(buffer);

			// Header field 2 holds the last-modified time in milliseconds, which the receiver
			// applies with setLastModified.
			buffer = ByteBuffer.allocate(Long.BYTES); // выделить буфер под время последней модификации файла в байтах
			buffer.put(Helper.longToBytes(file.lastModified()));
			buffer.rewind();
			clientChannel.write(buffer);

			byte[] mBytes = filename.getBytes("UTF-8"); // Let's translate the string of symbols into bytes.
			
			ByteBuffer mBuffer = ByteBuffer.allocate(ServerHandler.FILENAME_BUFF); // выделить буфер под имя файла
			mBuffer.put(mBytes);
			// rewind keeps the limit at full capacity, so all 512 bytes are written. For example,
			// "a.txt" goes out as 5 name bytes and 507 zero bytes, which the receiver's trim
			// removes.
			mBuffer.rewind();

			clientChannel.write(mBuffer); //записать имя файла в канал

			ByteBuffer buff = ByteBuffer.allocate(ServerHandler.FILE_BUFF);
			// Считывание файла блоками. Заполняем буфер и пишем его в канал, пока
			// не вернется -1.
			int bytesread = 0;
			// flip limits each write to the bytes just read. For example, a 10000-byte file goes
			// out as 4096, 4096 and 1808 bytes, after which read returns -1.
			while (bytesread != -1) {
				buff.rewind();
				bytesread = fChan.read(buff);
				buff.flip();
				if (bytesread != -1) {
					clientChannel.write(buff);
					buff.rewind();
					// result becomes true once any content chunk has been written.
					result = true;
				}
			}
		} catch (IOException e) {
			// On an I/O error, the result reached so far is returned.
			System.err.println(e.getMessage());
			return result;
		}

		return result;
	}

	public boolean sendRawFileReply(File f) {
		boolean result = false;
		try {
			
			if (sendRawFile(f)) {
				Logger.console("Файл отправлен.");
				
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {}
				
				String msg;
				// Only an exact FILE_RECEIVED line counts as success; any other line, or null at
				// end of stream, leaves false.
				if ("FILE_RECEIVED".equals(msg = inMessage.readLine())) {
					Logger.console("Сервер подтвердил получение файла.");
					result = true;
				}
			} else {
				Logger.console("Произошла ошибка отправки файла.");
				sendMessage("ERROR_SENDING_ONE_FILE");
			}

		} catch (IOException e) {
			System.err.println(e.getMessage());
		}	

		return result;
	}

	public void sendFilesList(ArrayList<File> filesList) {
		// An empty list sends nothing, not even the start and end markers. Example line for a
		// 120-byte file: FILE:120:<millis>:name.txt.
		if (filesList.size() > 0) {
			sendMessage("CLIENT_FILES_LIST_TO_UPLOAD");
			for (File f : filesList) {
				sendMessage("FILE:" + f.length() + ":" + f.lastModified() + ":" + f.getName());
			}
			sendMessage("END_CLIENT_FILES_LIST_TO_UPLOAD");
		} else {
			Logger.console("Список файлов пуст, отправлять нечего.");
		}
	}
}
