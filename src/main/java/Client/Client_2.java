package Client;

import Client.db.DBHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;

/**
 * Главный класс клиента. Содержит вызовы фрагментов обработки.
 */
public class Client_2 implements ReconnectServerListener {
	/**
	 * The constructor runs the whole session start: settings, window, connection, initial sync and
	 * the handshake.
	 */
	SocketChannel clientChannel; // Собственно, канал к серверу.
	private BufferedReader inMessage; // Входящий (принятый) текст-ответ сервера.
	boolean
			receiving_flag = false,
			sending_flag = false;
	ClientWindow appWindow;
	ServerHandler serverHandler;
	ClientSettings config;
	public boolean verbose = true;
	SSLClient sslclient;
	FilesWatchService fws;


	/**
	 * Конструктор по умолчанию. В нём загружаются настройки,
	 * создаётся графическое окно и подключается клиент к серверу.
	 */
	public Client_2() {

		// Подгружаем настройки клиента.
		config = new ClientSettings();

		// Создаём графический интерфейс клиента
		appWindow = new ClientWindow(config);
		// Registered before the directory check, so the window holds this listener even when the
		// constructor returns early.
		appWindow.addReconnectServerListener(this);


		// Проверка правильности указания директории пользователя
		if (!new File(config.getRootDir()).isDirectory()) {
			appWindow.setRedIcon(); // no connection icon
			appWindow.addLogItem("Неверно указана директория с файлами пользователя. Проверьте настройки и перезапустите программу.");
			return;  // EXIT POINT!!
		}
		sslclient = new SSLClient(config);
		sslclient.run();  // Запускаем класс-обёртку SSLClient, параметры соединения берутся из настроек.
		fws = new FilesWatchService(sslclient, appWindow, config.getRootDir());  // Создание сразу, запуск после начальной синхронизации.
		fws.addFileSynchronizedListener(appWindow);
		startSync();
	}

	/**
	 * Начало сеанса после подключения (сервер говорит первым): номера синхронизации, начальная
	 * синхронизация, CLNT_READY / SRV_READY. Вызывается из конструктора и после переподключения.
	 */
	private void startSync() {
		try {
			// Each early return leaves the window open with the reason in its log; the watcher is
			// not started.
			if(!sslclient.isConnected())
			{
				appWindow.setConnected(false);
				appWindow.addLogItem("Сервер не отвечает. Проверьте доступность сервера и перезапустите клиент.");
				return;   // EXIT POINT!!
			}
			appWindow.addLogItem("Соединение с сервером \"" + config.getServerAddress() + "\":\"" + config.getServerPort() + "\" установлено.");
			appWindow.addLogItem("Рабочая папка: \"" + config.getRootDir());
			appWindow.setConnected(true);

			// The same reader is used by the handshake loop below, so lines read there are
			// consumed from the shared stream.
			inMessage = sslclient.inMessage;  // Из класса-обёртки SSLClient получаем ссылку на поток входящих сообщений.

			Protocol2 protocol = new Protocol2(sslclient);
			appWindow.addLogItem("Выполняется синхронизация с сервером...");
			if(protocol.initialSync()) {

				// если версия клиента больше или равна версии сервера - беды нет. Ставим на сервере новую версию.
				appWindow.addLogItem("Текущая версия базы сервера: "+ protocol.serverSyncVersion());
				appWindow.addLogItem("Текущая версия базы клиента: "+ protocol.clientSyncVersion());
				// Example: client 7, server 5 gives client 8, and 8 is sent to the server. Equal
				// versions also take this branch.
				if (protocol.clientSyncVersion()>=protocol.serverSyncVersion()) { // Равенство версий обрабатывается так же.
					try {
						DBHelper.incrementSyncNum(); // Увеличиваем версию клиента и передаём её серверу.
						if(!protocol.setServerSyncVersion(DBHelper.getSyncNum()))
						{
							System.out.println("Не удалось синхронизировать версию синхронизации на сервере. Дальнейшая работа невозможна.");
							appWindow.addLogItem("Не удалось синхронизировать версию синхронизации на сервере. Дальнейшая работа невозможна.");
							return; // EXIT POINT
						}

					} catch (SQLException e) {
						System.out.println("SQL Error. Не удалось обновить версию синхронизации на клиенте. Дальнейшая работа невозможна.");
						appWindow.addLogItem("SQL Error. Не удалось обновить версию синхронизации на клиенте. Дальнейшая работа невозможна.");
						e.printStackTrace();
						return; // EXIT POINT
					}
				} else {  // Иначе ставим на сервере и на клиенте версию сервера, увеличенную на единицу.
					// Example: client 3, server 5 asks the server to store 6 and then stores a new
					// client value.
					try {
						if(protocol.setServerSyncVersion(protocol.serverSyncVersion()+1)) {
							DBHelper.setSyncNum(protocol.serverSyncVersion()+1);
						} else {
							System.out.println("Не удалось установить новую версию синхронизации на сервере. Дальнейшая работа невозможна.");
							appWindow.addLogItem("Не удалось установить новую версию синхронизации на сервере. Дальнейшая работа невозможна.");
							return; // EXIT POINT
						}
					} catch (SQLException e) {
						System.out.println("SQL Error. Не удалось установить версию синхронизации на клиенте. Дальнейшая работа невозможна.");
						appWindow.addLogItem("SQL Error. Не удалось установить версию синхронизации на клиенте. Дальнейшая работа невозможна.");
						e.printStackTrace();
						return; // EXIT POINT
					}
				}
				Logger.debug("----------------");
				Logger.debug("Новая версия базы синхронизации: " + DBHelper.getSyncNum());
				Logger.debug("----------------");
				appWindow.addLogItem("Новая версия базы синхронизации: " + DBHelper.getSyncNum());
				appWindow.setConnected(true);

				sslclient.sendMessage("CLNT_READY");  // Сообщение серверу о готовности клиента к файловой синхронизации.
				String msg;
				// Lines other than SRV_READY are skipped. If the stream ends first, the loop exits
				// and the watcher is not started.
				while((msg = inMessage.readLine()) != null) { // Ожидаем сообщение от сервера о готовности к дальнейшей работе.
					if (msg.equals("SRV_READY")) {
						appWindow.addLogItem("Начальная синхронизация с сервером завершена.");
						appWindow.setGreenIcon();

						// The watcher starts only after the server confirms, so local changes are
						// not sent during the initial sync, after a reconnect too.
						new Thread(fws).start();
						break;
					}
				}
			} else {
				appWindow.setRedIcon();  // no connection icon
				System.out.println("Клиент не выполнил начальную синхронизацию. Дальнейшая работа невозможна.");
				appWindow.addLogItem("Клиент не выполнил начальную синхронизацию. Дальнейшая работа невозможна. Перезапустите клиент.\n" +
						"\t\t\tЕсли ошибка повторится, обратитесь к разработчику.");
			}

		} catch (ConnectException e) {
			appWindow.setConnected(false);
			appWindow.setRedIcon(); // no connection icon
			System.out.println("Сервер недоступен!");
			appWindow.addLogItem("Сервер недоступен!");

		} catch (IOException e) { // Ошибка связана с сокетом или синхронизацией с сервером
			appWindow.setConnected(false);
			appWindow.setRedIcon(); // no connection icon
			appWindow.addLogItem("Ошибка связи с сервером: " + e.getMessage());
			e.printStackTrace();
		}

	}

	@Override
	public void reconnectServer() {
		System.out.println("reconnectServer() starts.");
		// Called from the window through ReconnectServerListener.
		if (sslclient == null) { // Конструктор вышел на проверке директории: подключения не было.
			appWindow.addLogItem("Неверно указана директория с файлами пользователя. Проверьте настройки и перезапустите программу.");
			return;  // EXIT POINT!!
		}
		fws.stopWatch(); // До SRV_READY нового сеанса наблюдатель ничего не отправляет.
		if( sslclient.reconnect())
		{
			System.out.println("Reconnected!");
		} else {
			System.out.println("Can't reconnect!");
		}
		startSync();
	}
}
