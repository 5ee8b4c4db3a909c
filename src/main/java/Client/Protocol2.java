/*
 * Runs the client side of an initial synchronization between a local root directory and a server
 * over a line-based text protocol carried by SSLClient. initialSync reads the local sync counter
 * from DBHelper and the server's counter from the stream, then receives the server listing into
 * sfiles and sfolders. compareFiles then walks the local tree into cfiles and cfolders and picks a
 * direction: a client counter at least equal to the server's pushes local state up, otherwise
 * server state is pulled down and local extras are deleted. Uploads, downloads, renames and
 * directory creation call incrementSyncVersion when they succeed. The lists are shared instance
 * state, so filesOnServer must run before compareFiles, and compareFiles before receiveFiles.
 */
package Client;

import Client.db.DBHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Protocol2 {
  private SSLClient sslclient;
  private BufferedReader inMessage;
  /**
   * Server directories and files, filled by filesOnServer with separators already converted to the
   * local style.
   */
  private ArrayList<DirHandler> sfolders;
  /**
   * Local directories and files, filled by filesOnClient with names relative to rootDir, so they
   * compare directly against the server names.
   */
  private ArrayList<DirHandler> cfolders;
  private ArrayList<FileHandler> sfiles;
  private ArrayList<FileHandler> cfiles;
  /**
   * Recreated by compareFiles; its size tells receiveFiles how many raw files to read.
   */
  private ArrayList<String> toCopyFromServerList;
  private ArrayList<String> toCopyToServerList;
  private ArrayList<String> foldersToCopyToServerList;
  /**
   * Both are recreated on each call to syncDirsClientToServer.
   */
  private ArrayList<String> dirsToCreateOnServerList;
  private ArrayList<String> dirsToDelOnServerList;
  /**
   * These two are created by compareFiles and filled by syncFilesClientToServer, which relies on
   * them being non-null.
   */
  private ArrayList<String> filesToDelFromServerList;
  private ArrayList<File> clientFilesToSend;

  boolean receiving_flag = false;
  boolean sending_flag = false;
  /**
   * Relative names are joined to this by plain concatenation, so it is expected to end with a
   * separator: root "/data/" and name "a/b.txt" give "/data/a/b.txt".
   */
  String rootDir;
  /**
   * Both counters stay 0 until initialSync reads the real values.
   */
  private int serverSyncVersion = 0;
  private int clientSyncVersion = 0;

  Protocol2(SSLClient client, String dir) {
    sslclient = client;
    rootDir = dir;
    // Shares the client's reader, so lines consumed here are no longer available to SSLClient and
    // the reverse.
    inMessage = sslclient.inMessage;
  }
  Protocol2(SSLClient client) {
    this.sslclient = client;
    this.rootDir = client.getRootDir();
    this.inMessage = sslclient.inMessage;
  }
  /**
   * The order matters: the local counter is read first, then the server counter, then the listing,
   * because the server sends them in that sequence on one stream. Returns false only if a counter
   * cannot be read; problems inside compareFiles are reported on the console and still yield true.
   */
  public boolean initialSync() {
    int cval = this.getClientSyncVersion();
    if (cval >= 0) {
      this.clientSyncVersion = cval;
      int sval = this.getServerSyncVersion();
      if (sval >= 0) {
        this.serverSyncVersion = sval;
        this.filesOnServer();
        this.compareFiles();
        return true;
      }
      return false;
    }
    return false;
  }
  private int getClientSyncVersion() {
    // Any negative value from the database collapses to -1, which initialSync treats as failure.
    int val = DBHelper.getSyncNum();
    if (val >= 0) {
      return val;
    }
    return -1;
  }
  private int getServerSyncVersion() {
    try {
      // Refreshes the client counter from the database as a side effect before the server value is
      // read.
      this.clientSyncVersion = DBHelper.getSyncNum();
      String msg;
      // Exactly one line is read; a closed stream gives -1.
      if ((msg = inMessage.readLine()) == null) {
        return -1;
      }
      Pattern p = Pattern.compile("SYNC_VERSION:([0-9]{1,10})");
      Matcher m = p.matcher(msg);
      // find() accepts the pattern anywhere in the line. The acknowledgement goes out before
      // parsing, and a ten-digit value above Integer.MAX_VALUE makes parseInt throw
      // NumberFormatException, which is not caught here.
      if (m.find()) {
        this.sslclient.sendMessage("SYNC_VERSION_RECEIVED");
        return Integer.parseInt(m.group(1));
      } else {
        System.out.println("Неожиданное сообщение от сервера: " + msg);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return -1;
  }
  public boolean setServerSyncVersion(int val) {
    try {
      // Sends the requested value, then reads a single reply line.
      this.sslclient.sendMessage("SET_SYNC_VERSION:"+val);
      String msg;
      if ((msg = inMessage.readLine()) == null) {
        return false;
      }
      Pattern p = Pattern.compile("SYNC_VERSION:([0-9]{1,10})");
      Matcher m = p.matcher(msg);
      // "SYNC_VERSION_ERROR" has no colon and digits, so it cannot match this pattern and falls
      // through to the next branch. Only a reply carrying "SYNC_VERSION:<digits>" counts as
      // success.
      if (m.find()) {
        Logger.syscons("SERVER> " + msg);
        return true;
      } else if (msg.equals("SYNC_VERSION_ERROR")) {
        Logger.syscons("SERVER> " + msg);
        System.out.println("Сервер сообщил об ошибке обновления номера версии синхронизации. Дальнейшая работа невозможна.");
        return false;
      } else {
        Logger.syscons("SERVER> " + msg);
        System.out.println("Произошла неожиданная ошибка обновления номера версии синхронизации на сервере. Дальнейшая работа невозможна.");
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }
  public int clientSyncVersion() {
    return this.clientSyncVersion;
  }
  public int serverSyncVersion() {
    return this.serverSyncVersion;
  }
  /**
   * Bumps the local counter in the database; a SQLException turns into false. Callers in this
   * class ignore the result, so a failed bump does not undo the operation that triggered it.
   */
  private boolean incrementSyncVersion() {
    try {
      DBHelper.incrementSyncNum();
    } catch (SQLException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }
  /**
   * Both lists are recreated even if the server sends nothing, so stale entries never survive. If
   * the first line is not FILES_ON_SERVER, the method returns with empty lists and consumes no
   * further lines.
   */
  public void filesOnServer() {
    this.sfiles = new ArrayList<FileHandler>();
    this.sfolders = new ArrayList<DirHandler>();
    String separator = this.sslclient.getSeparator();
    try {
      String msg;
      if ((msg = inMessage.readLine()) != null) {
        if (msg.equals("FILES_ON_SERVER")) {
          Logger.syscons("SERVER> " + msg);
          while ((msg = inMessage.readLine()) != null) {
            // The acknowledgement is sent only on the end marker; if the stream closes first, no
            // reply goes out and the lists keep whatever was parsed.
            if (msg.equals("END_OF_FILES_ON_SERVER")) {
              sslclient.sendMessage("FILES_LIST_RECEIVED");
              return;
            } else {
              // Expected form is FILE:<size>:<13-digit millisecond timestamp>:<name>. Lines
              // matching neither this nor the DIR form are skipped.
              Pattern p = Pattern.compile("FILE:([0-9]{1,30}):([0-9]{13}):(.*)");
              Matcher m = p.matcher(msg);
              if (m.find()) {
                String fname;
                // Server names may use either separator. On a "/" client, "docs\a.txt" becomes
                // "docs/a.txt", so names compare equal to the locally relativized paths.
                if (separator.equals("/")) {
                  fname = m.group(3).replace('\\', '/');
                } else {
                  fname = m.group(3).replace('/', '\\');
                }
                FileHandler sfile = new FileHandler(
                  Long.parseLong(m.group(1)), 
                  Long.parseLong(m.group(2)), 
                  fname);
                sfiles.add(sfile);

              } else {
                // DIR lines carry a 13-digit timestamp and a name but no size.
                Pattern p1 = Pattern.compile("DIR:([0-9]{13}):(.*)");
                Matcher m1 = p1.matcher(msg);
                if (m1.find()) {
                  String dname;
                  if (separator.equals("/")) {
                    dname = m1.group(2).replace('\\', '/');
                  } else {
                    dname = m1.group(2).replace('/', '\\');
                  }
                  DirHandler sdir = new DirHandler(Long.parseLong(m1.group(1)), dname);
                  sfolders.add(sdir);
                }
              }
            }
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  private boolean isDirExists(Path path) {
    return false;
  }
  /**
   * Names are relativized against rootDir rather than against dir, so entries line up with the
   * server names when dir is the root.
   */
  private void filesOnClient(String dir) throws IOException {
    Path base = Paths.get(this.rootDir);
    this.cfiles = new ArrayList<FileHandler>();
    this.cfolders = new ArrayList<DirHandler>();
    
    Files.walkFileTree(Paths.get(dir), new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
          throws IOException {
        if (!Files.isDirectory(file)) {
          // Records the byte length and the millisecond modification time, the same units the
          // server listing uses, so compareFiles can compare them directly.
          cfiles.add(
            new FileHandler(file.toFile().length(), 
                            file.toFile().lastModified(), 
                            base.relativize(file)));
          
        }
        return FileVisitResult.CONTINUE;
      }
      @Override
      public FileVisitResult preVisitDirectory(Path file, BasicFileAttributes attrs)
          throws IOException {
        // корневая папка в список не попадает
        if (Files.isDirectory(file) && !base.toString().equals(file.toString())) {
          cfolders.add(new DirHandler(
              Files.size(file), 
              base.relativize(file).toString()));
        }
        return FileVisitResult.CONTINUE;
      }
    });
  }
  /**
   * Client-wins reconciliation over file names. A name present on both sides with any timestamp
   * difference, newer on either side, queues the local copy for upload; equal timestamps are
   * skipped. Server-only names are deleted on the server. Client-only names are uploaded only when
   * non-empty, so a new zero-length local file is not sent. With cf null nothing happens and true
   * is returned.
   */
  private boolean syncFilesClientToServer(ArrayList<FileHandler> sf, ArrayList<FileHandler> cf) {
    ArrayList<File> errorFilesList = new ArrayList<>();
    if (cf != null) {
      // проверка каждого отдельного файла в серверном списке 
      for (FileHandler sfile : sf) {
        int z = 0;
        for (FileHandler cfile : cf) {
          if (sfile.getFileName().equals(cfile.getFileName())) {
            z++;
            if (sfile.getLastModified() > cfile.getLastModified()) {
              // новее на сервере
              System.out.println("Файл на клиенте: " + cfile.getFileName() + " дата обновления: " + cfile.getLastModified() + ". На сервере есть такой же файл, но он новее (дата обновления " + sfile.getLastModified() + "). В режиме, когда клиент главный, это можно считать ошибкой.");
              // Even when the server copy is newer, the local copy is still queued, because in
              // this mode the client's version overrides the server.
              clientFilesToSend.add(new File(rootDir+cfile.getFileName()));
            }
            if (sfile.getLastModified() < cfile.getLastModified()) {
              // новее на клиенте
              clientFilesToSend.add(new File(rootDir+cfile.getFileName()));
            }
          }
        }
        if (z == 0) {
          // такого файла нет на клиенте - удалить его на сервере
          filesToDelFromServerList.add(sfile.getFileName());
        }
      }
      // проверка каждого отдельного файла в клиентском списке
      for (FileHandler cfile : cf) {
        int z = 0;
        for (FileHandler sfile : sf) {
          if (sfile.getFileName().equals(cfile.getFileName())) {
            z++;
          }
        }
        if (z == 0) {
          // такого файла нет на сервере
          if (cfile.getSize() > 0) {
            // если он на клиенте не нулевого размера, надо скопировать этот файл на сервер
            clientFilesToSend.add(new File(rootDir+cfile.getFileName()));
          }
        }
      }
      // действия с файлами
      if (clientFilesToSend.size() > 0) {
        System.out.println("Файлы для загрузки на сервер:");
        for(File f : clientFilesToSend) {
          System.out.println("Файл: " + f.toString());
          if (!this.sendFile(f)) {
            errorFilesList.add(f);
          }
        }
      }
      if (filesToDelFromServerList.size() > 0) {
        System.out.println("Удалить файлы на сервере:");
        for(String f : filesToDelFromServerList) {
          System.out.println("Файл: " + f);
          if (!this.deleteFileOnServer(f)) {
            errorFilesList.add(new File(rootDir+f));
          }
        }
      }
    }
    if (errorFilesList.size() > 0) {
      System.out.println("Ошибка! Файлы, котоорые не были синхронизированы:");
      errorFilesList.forEach(n -> System.out.println(n));
    } else {
      return true;
    }
    return false;
  }
  private boolean syncFilesServerToClient(ArrayList<FileHandler> sfiles, ArrayList<FileHandler> cfiles) {
    ArrayList<String> toCopyFromServerList = null;
    if (cfiles == null) {
      if (sfiles == null) {
        // нет файлов на сервере и нет файлов на клиенте
        // заканчиваем
        System.out.println("На клиенте и на сервере нет файлов. Если это не так, то произошла ошибка во время синхронизации.");
        return true;
      }
      // нет файлов на клиенте
      // собираем список файлов для загрузки с сервера
      for (FileHandler sfile : sfiles) {
        toCopyFromServerList.add(sfile.getFileName());
      }
    } else {
      // проверка каждого отдельного файла в серверном списке 
      for (FileHandler sfile : sfiles) {
        int z = 0;
        for (FileHandler cfile : cfiles) {
          if (sfile.getFileName().equals(cfile.getFileName())) {
            // найден
            z++;
            if (sfile.getLastModified() < cfile.getLastModified()) {
              // на клиенте новее чем на сервере

              System.out.println("Файл на клиенте: " + cfile.getFileName() + " (дата обновления: " + cfile.getLastModified() + ") " + "новее такого же файла на сервере (дата обновления " + sfile.getLastModified() + "). В режиме, когда сервер главный, это можно считать ошибкой.");
              File sf = new File(rootDir+cfile.getFileName());
              File tf = new File(rootDir+cfile.getFileName()+".bak");
              if (renameFile(sf,tf)) {
                System.out.println("Файл: " + cfile.getFileName() + " переименован в " + cfile.getFileName() + ".bak");
              }
              toCopyFromServerList.add(sfile.getFileName());
            }
            if (sfile.getLastModified() > cfile.getLastModified()) {
              // на сервере новее чем на клиенте

              toCopyFromServerList.add(sfile.getFileName());
            }
          }
        }
        if (z == 0) {
          // такого файла нет на клиенте
          toCopyFromServerList.add(sfile.getFileName());
        }
      }
      // проверка каждого отдельного файла в клиентском списке
      for (FileHandler cfile : cfiles) {
        int z = 0;
        for (FileHandler sfile : sfiles) {
          if (sfile.getFileName().equals(cfile.getFileName())) {
            z++;
          }
        }
        if (z == 0) {
          // такого файла нет на сервере
          if (sslclient.deleteFile(new File(rootDir+cfile.getFileName()))) {
            System.out.println("Файл " + cfile.getFileName() + " удален с клиента.");
            cfiles.remove(cfile);
          }
        }
      }
    }
    if (toCopyFromServerList != null) {
      // действия с файлами
      System.out.println("Файлы для загрузки с сервера:");
      for(String f : toCopyFromServerList) {
        System.out.println("Файл: " + f);
      }
    }
    return true;
  }
  /**
   * Directories are matched by name only. Server-only names are deleted on the server, and
   * non-empty client-only names are created there. If either list is null, no actions run and true
   * is returned.
   */
  private boolean syncDirsClientToServer(ArrayList<DirHandler> sdirs, ArrayList<DirHandler> cdirs) {
    this.dirsToCreateOnServerList = new ArrayList<String>();
    this.dirsToDelOnServerList = new ArrayList<String>();
    ArrayList<String> errorDirsList = new ArrayList<>();
    if (sdirs != null && cdirs != null) {
      for(DirHandler s : sdirs) {
        int z = 0;
        for(DirHandler c : cdirs) {
          if (s.getDirName().equals(c.getDirName())) {
            z++;
          }
        }
        if (z == 0) {
          // не найдено такой папки на клиенте
          System.out.println("Папка " + s.getDirName() + " есть на сервере, но на клиенте ее нет. Удалить папку на сервере.");
          this.dirsToDelOnServerList.add(s.getDirName());
        }
      }
      for(DirHandler c : cdirs) {
        if (c.getDirName() != "") {
          int z = 0;
          for(DirHandler s : sdirs) {
            if (c.getDirName().equals(s.getDirName())) {
              z++;
            }
          }
          if (z == 0) {
            // не найдено такой папки на сервере
            System.out.println("Папка " + c.getDirName() + " есть на клиенте, но на сервере ее нет.");
            this.dirsToCreateOnServerList.add(c.getDirName());
          }
        }
      }

    }
    // Creations are sent before deletions, and each one is a separate request and reply. Failed
    // names are gathered so the remaining directories are still attempted.
    if (this.dirsToCreateOnServerList.size() > 0) {
      System.out.println("Создать папки на сервере:");
      for(String d : this.dirsToCreateOnServerList) {
        System.out.println("Папка: " + d);
        if (!this.createDirOnServer(d)) {
          errorDirsList.add(d);
        }
      }
    }
    if (this.dirsToDelOnServerList.size() > 0) {
      System.out.println("Удалить папки на сервере:");
      for(String d : this.dirsToDelOnServerList) {
        System.out.println("Папка: " + d);
        if (!this.deleteDirOnServer(d)) {
          errorDirsList.add(d);
        }
      }
    }
    if (errorDirsList.size() > 0) {
      System.out.println("Ошибка! Папки, которые не были синхронизированы:");
      errorDirsList.forEach(n -> System.out.println(n));
    } else {
      return true;
    }
    return false;
  }
  /**
   * Mirror of the server's directory set onto the client: missing local directories are created,
   * then local directories absent on the server are deleted. Every failure increments error, and
   * true means both passes had none.
   */
  private boolean syncDirsServerToClient(ArrayList<DirHandler> sdirs, ArrayList<DirHandler> cdirs) {
    int error = 0;
    if (sdirs != null && cdirs != null) {
      for(DirHandler s : sdirs) {
        int z = 0;
        for(DirHandler c : cdirs) {
          if (s.getDirName().equals(c.getDirName())) {
            z++;
          }
        }
        if (z == 0) {
          // не найдено такой папки на клиенте
          System.out.println("Папка " + s.getDirName() + " есть на сервере, но на клиенте ее нет.");
          if (this.createDir(s.getDirName())) {
            System.out.println("Папка " + s.getDirName() + " успешно создана на клиенте.");
          } else {
            error++;
            System.out.println("Ошибка создания папки " + s.getDirName() + " на клиенте.");
          }
        }
      }
      // Pauses 10 seconds after the creation pass and again after the deletion pass, so a call
      // with both lists non-null takes at least 20 seconds.
      try { Thread.sleep(10000); } catch (Exception e) {};
      for(DirHandler c : cdirs) {
        if (c.getDirName() != "" && c.getDirName()!= null) {
          int z = 0;
          for(DirHandler s : sdirs) {
            if (c.getDirName().equals(s.getDirName())) {
              z++;
            }
          }
          if (z == 0) {
            // не найдено такой папки на сервере
            System.out.println("Папка " + c.getDirName() + " есть на клиенте, но на сервере ее нет. Удалить с клиента.");
            if (!this.deleteDir(c.getDirName())) {
              error++;
            }
          }
        }
      }
      try { Thread.sleep(10000); } catch (Exception e) {};
    }
    if (error == 0) {
      return true;
    }
    return false;
  }
  private boolean createDirOnServer(String dirname)
  {
    // Success depends only on SSLClient.waitForMessage reporting DIR_CREATED; the local counter is
    // bumped afterwards.
    sslclient.sendMessage("MKDIR:"+dirname);
    if (sslclient.waitForMessage("DIR_CREATED") == true) {
      this.incrementSyncVersion();
      return true;
    }
    return false;
  }
  private boolean deleteDirOnServer(String dirname)
  {
    // Directory deletion uses the same DELFILE command as file deletion. NO_FILE_ON_SERVER is
    // treated as success because the directory is already gone, but the counter is bumped only for
    // DIR_DELETED.
    sslclient.sendMessage("DELFILE:"+dirname);
    String message = sslclient.getMessage();
    Logger.syscons("SERVER> " + message);
    if (message.equals("DIR_DELETED")) {
      this.incrementSyncVersion();
      return true;
    } else if (message.equals("DIR_DELETE_ERROR")) {
      return false;
    } else if (message.equals("NO_FILE_ON_SERVER")) {
      return true;
    }
    return false;
  }
  public boolean deleteFileOnServer(String filename)
  {
    // One command covers files and directories, so either kind of deletion reply is accepted. Only
    // FILE_DELETED bumps the counter; DIR_DELETED and NO_FILE_ON_SERVER return true without it.
    sslclient.sendMessage("DELFILE:"+filename);
    String message = sslclient.getMessage();
    Logger.syscons("SERVER> " + message);
    if (message.equals("FILE_DELETED")) {
      this.incrementSyncVersion();
      return true;
    } else if (message.equals("FILE_DELETE_ERROR")) {
      return false;
    } else if (message.equals("DIR_DELETED")) {
      return true;
    } else if (message.equals("DIR_DELETE_ERROR")) {
      return false;
    } else if (message.equals("NO_FILE_ON_SERVER")) {
      return true;
    }
    return false;
  }
  public boolean renameOnServer(String old_filename, String new_filename) 
  {
    // Both lines go out before any reply is read; the server answers the pair once, and only
    // RENAME_OK counts as success.
    sslclient.sendMessage("RENAME:"+old_filename);
    sslclient.sendMessage("RENAME_TO:"+new_filename);
    String message = sslclient.getMessage();
    Logger.syscons("SERVER> " + message);
    if (message.equals("RENAME_OK")) {
      this.incrementSyncVersion();
      return true;
    } else if (message.equals("RENAME_ERROR")) {
      return false;
    }
    return false;
  }

  /**
   * The transfer lists are reset on each call. If the local walk fails, the method returns before
   * any network traffic. Direction is chosen by the counters, and a tie goes to the client: client
   * 7 with server 5 pushes, client 5 with server 5 pushes, client 3 with server 5 pulls.
   */
  public void compareFiles() {
    this.toCopyFromServerList = new ArrayList<String>();
    this.toCopyToServerList = new ArrayList<String>();
    this.clientFilesToSend = new ArrayList<File>();
    this.filesToDelFromServerList = new ArrayList<String>();
    try {
      this.filesOnClient(this.rootDir);
    } catch (IOException e) {
      Logger.console("Не удалось сформировать список локальных файлов клиента. Продолжение невозможно.");
      Logger.console(e.toString());
      return;
    }
    if (this.clientSyncVersion >= this.serverSyncVersion) {
      // клиент главный, сервер подчиненный
      // КОПИРОВАТЬ ФАЙЛЫ С КЛИЕНТА НА СЕРВЕР
      Logger.debug("Клиент - главный");
      // Directories are synced first so the server has the target folders before any file upload;
      // files are skipped if a directory step failed.
      if (syncDirsClientToServer(this.sfolders, this.cfolders)) {
        if (this.syncFilesClientToServer(this.sfiles, this.cfiles)) {
          System.out.println("Начальная синхронизация завершена успешно.");
        }
      }
    } else {
      // сервер главный, клиент подчиненный
      // КОПИРОВАТЬ ФАЙЛЫ C СЕРВЕРА НА КЛИЕНТ
      Logger.debug("Сервер - главный");
      // The result is ignored here, so file downloads proceed even if some directories could not
      // be created or removed.
      this.syncDirsServerToClient(this.sfolders, this.cfolders);
      if (this.cfiles != null) {
        // проверка каждого отдельного файла в серверном списке 
        for (FileHandler sfile : this.sfiles) {
          int z = 0;
          for (FileHandler cfile : this.cfiles) {
            if (sfile.getFileName().equals(cfile.getFileName())) {
              // найден
              z++;
              // A local copy newer than the server's is kept as name.bak before the download
              // replaces it. The rename bumps the counter, and the file is still queued because
              // the server's version wins in this mode.
              if (sfile.getLastModified() < cfile.getLastModified()) {
                // на клиенте новее чем на сервере

                Logger.syscons("Файл на клиенте: " + cfile.getFileName() + " (дата обновления: " + cfile.getLastModified() + ") " + "новее такого же файла на сервере (дата обновления " + sfile.getLastModified() + "). В режиме, когда сервер главный, это можно считать ошибкой.");
                File sf = new File(this.rootDir+cfile.getFileName());
                File tf = new File(this.rootDir+cfile.getFileName()+".bak");
                if (renameFile(sf,tf)) {
                  Logger.syscons("Файл: " + cfile.getFileName() + " переименован в " + cfile.getFileName() + ".bak");
                }
                this.toCopyFromServerList.add(sfile.getFileName());
              }
              if (sfile.getLastModified() > cfile.getLastModified()) {
                // на сервере новее чем на клиенте

                this.toCopyFromServerList.add(sfile.getFileName());
              }
            }
          }
          // Server files with no local counterpart are queued for download; equal timestamps queue
          // nothing.
          if (z == 0) {
            // такого файла нет на клиенте
            this.toCopyFromServerList.add(sfile.getFileName());
          }
        }
        // проверка каждого отдельного файла в клиентском списке
        for (FileHandler cfile : this.cfiles) {
          int z = 0;
          for (FileHandler sfile : this.sfiles) {
            if (sfile.getFileName().equals(cfile.getFileName())) {
              // найден
              z++;
            }
          }
          if (z == 0) {
            // такого файла нет на сервере
            if (this.sslclient.deleteFile(new File(this.rootDir+cfile.getFileName()))) {
              Logger.syscons("Файл " + cfile.getFileName() + " удален с клиента.");
            }
          }
        }
        // действия с файлами
        if (this.toCopyFromServerList.size() > 0) {
          Logger.syscons("Файлы для загрузки с сервера:");
          for(String f : this.toCopyFromServerList) {
            Logger.syscons("Файл: " + f);
            this.receiveFileByName(f);
          }
        }
      }
    }
  }
  /**
   * Handshake order: GETFILE, then FILEINFO with size and timestamp, then the client's REPLY echo,
   * then READY from the server, READY back, then the raw bytes. The bytes go into a temporary file
   * first, so the working copy is replaced only after a complete receive.
   */
  private boolean receiveFileByName(String relative_path) {
    // The path is checked before anything is sent. "../x" under root "/data/" normalizes to "/x",
    // which is outside "/data", so nothing is requested and false is returned.
    if (relative_path != null && isInsideRoot(relative_path)) {
      sslclient.sendMessage("GETFILE:" + relative_path);

      String msg = sslclient.getMessage();
      Pattern p = Pattern.compile("FILEINFO:([0-9]{1,10}):([0-9]{1,16})");
      Matcher m = p.matcher(msg);
      if (m.find())  
      {
        Long size = Long.valueOf(m.group(1)); 
        Long timestamp = Long.valueOf(m.group(2));
        // сообщаем серверу что готовы принимать файл
        this.sslclient.sendMessage("REPLY:" + size + ":" + timestamp);
        // ждем подтверждения от сервера, что можно приступать к приему файла
        msg = this.sslclient.getMessage();
        if (msg.equals("READY")) 
        {
          this.sslclient.sendMessage("READY");
          // файл принимается во временный файл
          File tmpFile = this.sslclient.receiveFile(size);
          if (tmpFile != null) {
            // получен файл, переносим его из временной папки в рабочую
            // переименовываем временный файл в значение relative_path
            File newFile = new File(this.rootDir + relative_path);
            
            if (this.sslclient.moveFile(tmpFile,newFile)) {
              // файл успешно принят и перемещен - сообщим об этом серверу
              newFile.setLastModified(timestamp);
              this.sslclient.sendMessage("FILE_RECEIVED");
              this.incrementSyncVersion();
              return true;
            } else {
              System.out.println("Содержимое файла было принято (временный файл " + tmpFile.getName() + "), но не удалось его в файл " + newFile.getName());
              this.sslclient.sendMessage("FILE_RECEIVING_ERROR"); 
              return false;
            }
          } else {
            this.sslclient.sendMessage("FILE_RECEIVING_ERROR"); 
            return false;
          }
        } else if (msg.equals("ERROR_REPLAY")) {
          Logger.syscons("SERVER> " + msg);
          return false;
        } else {
          System.out.println("Неожиданное сообщение от сервера:"+msg);
          return false;
        }
      } else if (msg.equals("NO_FILE")) {
        return false;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }
  /**
   * Path.startsWith compares whole name components, so "/database/x" is not counted as being
   * inside root "/data". An unparsable name is rejected rather than thrown.
   */
  private boolean isInsideRoot(String name) {
    try {
      Path base = Paths.get(this.rootDir).toAbsolutePath().normalize();
      Path target = Paths.get(this.rootDir + name).toAbsolutePath().normalize();
      return target.startsWith(base);
    } catch (InvalidPathException e) {
      return false;
    }
  }
  private boolean createDir(String dirname)
  {
    // Null names and names that resolve outside the root are refused before any filesystem call.
    if (dirname == null || !isInsideRoot(dirname)) {
      return false;
    }
    Path path = Paths.get(this.rootDir + dirname);
    Logger.syscons("createDir: " + path.toString());
    if (this.sslclient.createDir(path)) {
      this.incrementSyncVersion();
      return true;
    }
    return false;
  }
  private boolean deleteDir(String dirname)
  {
    // The name is joined to the root and handed to SSLClient; the counter is bumped only when that
    // call reports success.
    File file = new File(this.rootDir + dirname);
    if (this.sslclient.deleteDir(file)) {
      this.incrementSyncVersion();
      return true;
    }
    return false;
  }
  private boolean renameFile(File s, File t) {
    // File.renameTo reports failure by returning false rather than throwing, so a failed rename
    // leaves the source in place and the counter unchanged.
    if (s.renameTo(t)) {
      this.incrementSyncVersion();
      return true;
    }
    return false;
  }
  /**
   * Only regular files are sent; anything else returns false without a message. The name is
   * relativized against rootDir, so a 1024-byte file at root + "docs/a.txt" is announced as
   * "FILE:1024:<mtime>:docs/a.txt".
   */
  public boolean sendFile(File file) {
    if (file.isFile()) {
      // сообщаем серверу что будет отправлен файл
      Path base = Paths.get(this.rootDir);
      String filename = base.relativize(file.toPath()).toString();
      this.sslclient.sendMessage("FILE:"+file.length()+":"+file.lastModified()+":"+filename);
      // ждем подтверждения от сервера, что можно приступать к отправке файла
      String msg = this.sslclient.getMessage();
      Pattern p = Pattern.compile("REPLY:(.*)");
      Matcher m = p.matcher(msg);
      if (m.find())  
      {
        // The server echoes the size it expects. A mismatch aborts with ERROR_WRONG_SIZE before
        // any bytes go out, and a non-numeric value after REPLY: makes Long.valueOf throw
        // NumberFormatException.
        Long size = Long.valueOf(m.group(1));
        if (size != file.length()) {
          // ошибка передачи!!!
          this.sslclient.sendMessage("ERROR_WRONG_SIZE");
          return false;
        } else {
          this.sslclient.sendMessage("READY");
        }

      } else {
        // сервер ответил ошибкой вместо REPLY: обмен закончен
        return false;
      }

      msg = this.sslclient.getMessage();
      if (msg.equals("READY")) 
      {
        // сервер готов принимать файл
        if (this.sslclient.sendRawFile(file)) {
          String msg1 = this.sslclient.getMessage();
            if (msg1.equals("FILE_RECEIVED")) {
              // файл успешно принят - перемещаем счетчик
              this.incrementSyncVersion();
              return true;
            } else if (msg1.equals("FILE_RECEIVING_ERROR")) {
              // ошибка приема файла
              return false;
            } else {
              System.out.println("Ошибка передачи файла");
              return false;
            }
        } else {
          System.out.println("!!!!!!!!!!!! Ошибка sendRawFile(): " + file.toString());
        }
      }

    }
    return false;
  }
  /**
   * Sends no request of its own. It reads as many raw files as compareFiles queued, assuming the
   * server pushes them in sequence. Each file is acknowledged, and the first failure sends
   * FILE_RECEIVING_ERROR and stops the loop.
   */
  public boolean receiveFiles() {
    System.out.println("\nПриём файлов сервера:");
    for(int counter = 0; counter < this.toCopyFromServerList.size(); counter++) {
      if (!this.sslclient.receiveRawFile()) {
        this.sslclient.sendMessage("FILE_RECEIVING_ERROR"); 
        return false;
      } else {
        this.sslclient.sendMessage("FILE_RECEIVED"); 
        this.incrementSyncVersion();
      }
    }
    return true;
  }
  public boolean sendFoldersListToCreate(ArrayList<String> foldersList) {
    boolean result = false;
    // The list is framed by DIRS_TO_CREATE and END_DIRS_TO_CREATE, with one CREATE_DIR line per
    // non-empty entry.
    this.sslclient.sendMessage("DIRS_TO_CREATE");
    for (String f : foldersList) {
      if (f != "")
        this.sslclient.sendMessage("CREATE_DIR:" + f);
    }
    this.sslclient.sendMessage("END_DIRS_TO_CREATE");
    String msg;
    try {
      // Lines other than the acknowledgement are read and discarded until it arrives; an end of
      // stream or IOException leaves the result false.
      while ((msg = inMessage.readLine()) != null) {
        if (msg.equals("DIRS_TO_CREATE_RECEIVED")) {
          Logger.syscons("SERVER> " + msg);
          result = true;
          break;
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return result;
  }
  public boolean sendFoldersListToDelete(ArrayList<String> foldersList) {
    boolean result = false;
    // Same framing as the creation list, with DEL_DIR lines and its own acknowledgement, and the
    // same discard-until-acknowledged read loop.
    this.sslclient.sendMessage("DIRS_TO_DELETE");
    for (String f : foldersList) {
      if (f != "")
        this.sslclient.sendMessage("DEL_DIR:" + f);
    }
    this.sslclient.sendMessage("END_DIRS_TO_DELETE");
    String msg;
    try {
      while ((msg = inMessage.readLine()) != null) {
        if (msg.equals("DIRS_TO_DELETE_RECEIVED")) {
          Logger.syscons("SERVER> " + msg);
          result = true;
          break;
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return result;
  }
}
