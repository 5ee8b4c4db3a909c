package Client;

import java.nio.ByteBuffer;

/**
 * Вспомогательные функции: перевод long в 8 байт и обратно, проверка имени файла.
 */
public class Helper {

	/**
	 * Символы, которые не может содержать имя файла (кроме управляющих).
	 */
	private static final String FORBIDDEN_CHARS = "\\/:*?\"<>|";

	/**
	 * 8 байт, старший байт первым (как их читает bytesToLong).
	 */
	public static byte[] longToBytes(long value) {
		return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
	}

	public static long bytesToLong(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getLong();
	}

	/**
	 * false для null, пустого имени или имени с недопустимыми символами.
	 */
	public static boolean checkFilename(String filename) {
		if (filename == null || filename.isEmpty()) {
			return false;
		}
		for (char c : filename.toCharArray()) {
			if (c < ' ' || FORBIDDEN_CHARS.indexOf(c) >= 0) {
				return false;
			}
		}
		return true;
	}
}
