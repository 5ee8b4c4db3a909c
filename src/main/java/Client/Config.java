package Client;

/**
 * Changing these static final values needs a rebuild of every class that reads them.
 */
public class Config {
    
    /**
     * Размер буфера для чтения из сокета имени файла и для записи.
     */
    static final int FILENAME_BUFF=512;
    
    /**
     * Размер буфера, используемого для передачи файла.
     */
    static final int FILE_BUFF=4096;

	/**
	 * Признак вывода на консоль диагностических сообщений.
	 */
	public static final int VERBOSE=0;

}
