package Client;

/**
 * Главный класс программы. Создаёт экземпляр класса Client_2, который запускает работу клиента.
 */

public class FileClient {
    /**
     * All client work happens inside the Client_2 constructor.
     */
    public static void main(String[] args) {
        // Вариант без проверки аргументов:
		new Client_2();
	}
}
