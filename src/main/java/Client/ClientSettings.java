/*
 * Holds the server address and port, root directory and key-store settings, starting from built-in
 * defaults and overriding them from a properties file. The constructor runs init, which loads the
 * file when it exists and otherwise creates it and writes the current defaults into it. The
 * getters only read fields, and nothing rereads the file after construction.
 */
package Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ClientSettings {
	
	/**
	 * A relative name, so the file is looked up in the process working directory.
	 */
	String settingsFile = "client.conf";
	private String rootDir = "";
	private String serveraddress = "127.0.0.1";
	private int serverport = 5556;
	private File file;
	private Properties properties;
	private String clientVersion = "0.1.1";
	private String keyStoreType = "";
	private String keyStorePass = "";
	private String keyStore = "";
	private String caStorePass = "";
	private String caKeyStore = "";

	/**
	 * Loading happens here, so the getters return file values as soon as the object exists; a
	 * failed load only prints a message and keeps whatever fields were already set.
	 */
	ClientSettings() {
		init();
	}
	
	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		res.append("Settings:").append("\n");
		res.append("rootDir: ").append(this.rootDir).append("\n");
		res.append("serveraddress: ").append(this.serveraddress).append("\n");
		res.append("serverport: ").append(this.serverport);
		return res.toString();
	}
	
	public String getServerAddress() {
		return this.serveraddress;
	}
	
	public int getServerPort() {
		return this.serverport;
	}
	
	public String getRootDir() {
		return this.rootDir;
	}
	
	public String getStoreType() {
		return this.keyStoreType;
	}
	
	public String getKeyStore() {
		return this.keyStore;
	}
	
	public String getKeyStorePass() {
		return this.keyStorePass;
	}
	
	public String getCAStore() {
		return this.caKeyStore;
	}
	
	public String getCAStorePass() {
		return this.caStorePass;
	}
	
	public String getClientVersion() {
		return this.clientVersion;
	}

	/**
	 * Returns true only when the file existed and loadSettings reported success; the branch that
	 * creates a new file always returns false.
	 */
	private boolean init() {
		boolean result = false;
		properties = new Properties();
		file = new File(settingsFile);
		if (file.exists()) {
			if (loadSettings()) {
				result = true;
			} else {
				System.out.println("Не удалось загрузить настройки из конфигурационного файла.");
			}
		} else {
			System.out.println("Файл настроек не найден.");
			try {
				// createNewFile returns false if the file already exists by now; the defaults are
				// written into it in either case.
				boolean created = file.createNewFile();
				if (created) {
					System.out.println("Создан новый файл настроек "+settingsFile);
				}
				System.out.println("Текущие (или по-умолчанию) настройки будут сохранены в новый файл конфигурации.");
				saveSettings();
			} catch (IOException ex) {
				System.out.println(ex.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * Writes only these five keys into the shared Properties and then to the file; write errors
	 * are printed, not thrown.
	 */
	private void saveSettings() {	
		properties.setProperty("rootDir", this.rootDir);
		properties.setProperty("serveraddress", this.serveraddress);
		properties.setProperty("serverport", Integer.toString(this.serverport));
		properties.setProperty("keyStore", this.keyStore);
		properties.setProperty("keyStorePass", this.keyStorePass);
		try (FileOutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
			System.out.println("Настройки сохранены в файл "+settingsFile);
		} catch (IOException e) {
			System.out.println("Ошибка сохранения настроек в файл "+settingsFile);
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads each known key and overwrites the matching field. A missing or invalid required key
	 * sets the result to false but does not stop later keys from loading, so a partly valid file
	 * still applies its good values. keyStorePass and caStorePass are optional and never affect
	 * the result.
	 */
	private boolean loadSettings() {
		boolean result = true;
		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
			if (properties.containsKey("rootDir")) {
				this.rootDir = properties.getProperty("rootDir");
			} else {
				result = false;
			}
			if (properties.containsKey("keyStoreType")) {
				// Only "pkcs12" and "jks" are accepted, compared case-sensitively; a value such as
				// "PKCS12" leaves keyStoreType empty and fails the load.
				if (properties.getProperty("keyStoreType").equals("pkcs12")||properties.getProperty("keyStoreType").equals("jks")) {
					this.keyStoreType = properties.getProperty("keyStoreType");
				} else {
					result = false;
				}
			} else {
				result = false;
			}
			if (properties.containsKey("keyStore")) {
				this.keyStore = properties.getProperty("keyStore");
			} else {
				result = false;
			}
			if (properties.containsKey("keyStorePass")) {
				this.keyStorePass = properties.getProperty("keyStorePass");
			}
			if (properties.containsKey("caKeyStore")) {
				this.caKeyStore = properties.getProperty("caKeyStore");
			} else {
				result = false;
			}
			if (properties.containsKey("caStorePass")) {
				this.caStorePass = properties.getProperty("caStorePass");
			}
			if (properties.containsKey("serveraddress")) {
				this.serveraddress = properties.getProperty("serveraddress");
			} else {
				result = false;
			}
			if (properties.containsKey("serverport")) {
				try {
					// A value such as "abc" throws here and leaves the port at 5556. No range
					// check is made, so any int, for example 70000, is accepted.
					this.serverport = Integer.parseInt(properties.getProperty("serverport"));
				} catch (NumberFormatException ex) {
					System.out.println("Ошибка в конфигурационном файле в опции serverport.");
					result = false;
					ex.printStackTrace();
				}
			} else {
				result = false;
			}
		} catch (IOException ex) {
			result = false;
			System.out.println(ex.getMessage());
		}
		return result;
	}

}
