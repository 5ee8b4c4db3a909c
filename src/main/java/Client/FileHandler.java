package Client;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class FileHandler {

	/**
	 * Размер файла в байтах.
	 */
	long size;
	/**
	 * Дата последнего изменения в Unix epoch формате.
	 */
	long lastModified;
	/**
	 * Полное имя файла, включая путь.
	 */
	String filename;

	Date filedate;

	public FileHandler() {
		size = 0;
		lastModified = 0;
		filename = null;
	}

	public FileHandler(long size, long lastModified, String filename) {
		this.size = size;
		this.lastModified = lastModified;
		this.filename = filename;
		filedate = new Date(lastModified);
	}

	public FileHandler(long size, long lastModified, Path file) {
		this.size = size;
		this.lastModified = lastModified;
		// The Path is kept as its string form, so equals compares those strings.
		this.filename = file.toString();
		filedate = new Date(lastModified);
	}

	/**
	 * @return the size
	 */
	public long getSize() {
		return size;
	}

	/**
	 * Получает дату файла в виде числа.
	 */
	public long getLastModified() {
		return lastModified;
	}

	public String getLastModifiedString() {
		String str = Long.toString(lastModified);
		return str;
	}

	public Date getLastModifiedDate() {
		return filedate;
	}

	public String getLastModifiedDateString() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		return sdf.format(lastModified);
	}

	public String getFileName() {
		return filename;
	}


	@Override
	public String toString() {
		// Reports name, size in bytes and raw lastModified.
		return "Файл: '" + filename + "' (" + size + " байт, lastModified: " + lastModified + ")";
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals. Change both together so equal objects keep equal
		// hashes.
		return Objects.hash(filename, lastModified, size);
	}

	/**
	 * Сравниваем два файла - два файла с совпадающими именами, размером и датой
	 * последней модификации считаются одним и тем же файлом.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// getClass is used rather than instanceof, so a subclass is never equal to a FileHandler.
		if (obj == null || getClass() != obj.getClass())
			return false;
		FileHandler fh = (FileHandler) obj;
		// filename must not be null here, or equals throws.
		if (!filename.equals(fh.getFileName()) || lastModified != fh.getLastModified() || size != fh.getSize())
			return false;
		return true;
	}

}
