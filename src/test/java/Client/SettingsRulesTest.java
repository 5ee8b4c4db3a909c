/*
 * Fixes the start-up rules for settings and the local sync number. ClientSettings and DBHelper
 * work on client.conf and db.sqlite in the current working directory, so each test deletes or
 * rewrites those files first.
 */
package Client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import Client.db.DBHelper;

/**
 * Правила, на которых стоит запуск: чтение client.conf и номер синхронизации в db.sqlite.
 */
class SettingsRulesTest {

	@Test
	void missingConfIsWrittenWithDefaults() throws Exception {
		// With no client.conf, constructing ClientSettings must write one filled with defaults.
		Files.deleteIfExists(Paths.get("client.conf"));

		new ClientSettings();

		Properties saved = new Properties();
		try (FileReader reader = new FileReader("client.conf")) {
			saved.load(reader);
		}
		assertEquals("127.0.0.1", saved.getProperty("serveraddress"));
		assertEquals("5556", saved.getProperty("serverport"));
		assertEquals("", saved.getProperty("rootDir"));
	}

	@Test
	void badPortAndStoreTypeKeepTheirDefaults() throws Exception {
		// "abc" is not a port number and "PKCS#12" is not an accepted store type, so both keep
		// their defaults while rootDir is still read.
		SyncFixture.writeConf("/tmp/", "serverport=abc", "keyStoreType=PKCS#12");

		ClientSettings settings = new ClientSettings();

		assertEquals(5556, settings.getServerPort());
		assertEquals("", settings.getStoreType());
		assertEquals("/tmp/", settings.getRootDir());
	}

	@Test
	void syncNumberIncrementsFromEmptyTableAndTakesOnlyPositiveValues() throws Exception {
		Files.deleteIfExists(Paths.get("db.sqlite"));
		// A database that does not exist yet reads as 0.
		assertEquals(0, DBHelper.getSyncNum());

		DBHelper.incrementSyncNum();
		assertEquals(1, DBHelper.getSyncNum());
		DBHelper.incrementSyncNum();
		assertEquals(2, DBHelper.getSyncNum());

		// setSyncNum(0) reports success but leaves 2, so only positive values are stored.
		assertTrue(DBHelper.setSyncNum(0));
		assertEquals(2, DBHelper.getSyncNum());
		assertTrue(DBHelper.setSyncNum(7));
		assertEquals(7, DBHelper.getSyncNum());
	}

	@Test
	void databaseThatCannotBeCreatedGivesZero() throws Exception {
		Files.deleteIfExists(Paths.get("db.sqlite"));
		// A directory at the database path prevents it being created; getSyncNum must give 0
		// instead of throwing. finally removes the directory so later tests can make the file.
		Files.createDirectory(Paths.get("db.sqlite"));
		try {
			assertEquals(0, DBHelper.getSyncNum());
		} finally {
			Files.delete(Paths.get("db.sqlite"));
		}
	}
}
