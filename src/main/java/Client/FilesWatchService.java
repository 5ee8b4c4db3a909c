package Client;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyListener;

public class FilesWatchService implements Runnable{
	Path path;
    WatchService watchService;
    SSLClient sslclient;
    private ClientWindow appWindow;
    String rootDir;
    
    private final Map<WatchKey,Path> keys;
    private boolean trace = false;
    Protocol2 protocol;
    
    boolean lock = false;
     
    /**
     * The keys are relative names. The values hold the time in ms of the last send attempt or
     * rename, which onModifyTimer reads.
     */
    Map<String, Long> 			fileModifyHashMap  = new LinkedHashMap<String,Long>();
    Map<String, Long> 			fileRenameHashMap  = new LinkedHashMap<String,Long>();
    ArrayList<FileHandler> 		fileHandlerArrayList = new ArrayList<FileHandler>();
    HashSet<FileHandler> 		fileHandlerHashSet	 = new HashSet<FileHandler>(fileHandlerArrayList);
    ArrayList<FileHandlerTimeRecord> fileHandlerRecordArrayList = new ArrayList<FileHandlerTimeRecord>();
    HashSet<FileHandlerTimeRecord> 	fileHandlerRecordHashSet = new HashSet<FileHandlerTimeRecord>(fileHandlerRecordArrayList);
    
    Long renameTime;

    int renameDelay = 500;
    boolean syncProcess = true;
    int watchId = -1; // Номер наблюдения JNotify; -1, пока наблюдения нет.

    private ArrayList<FileSynchronizedListener> fsListeners = new ArrayList<FileSynchronizedListener>();

    //Запись времени изменения файла вместе с его описанием.
    public class FileHandlerTimeRecord{
    	public Long milliseconds;
    	public FileHandler fileHandler;
    	
    	FileHandlerTimeRecord(Long milliseconds,FileHandler fileHandler){
    		this.milliseconds = milliseconds;
    		this.fileHandler = fileHandler;
    	}

    }
    //Список действий с файлами.
    ArrayList<Action> actions = new ArrayList<Action>();
    //Конструктор
    public FilesWatchService(String dir, SSLClient sslclient, ClientWindow appWindow) {
    	this.appWindow = appWindow;
    	//объект для хранения ключей (keys) ранее созданных в WatchService объектов WatchKey
        this.keys = new HashMap<WatchKey,Path>();
        this.trace = true;
        this.sslclient = sslclient;
        this.protocol = new Protocol2(sslclient);
        this.rootDir = dir;
        try {
            this.watchService = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        this.path = Paths.get(rootDir);
        
        
        }
    /**
     * This constructor also builds the Protocol2 that the rename, modify, delete and send calls go
     * through.
     */
    public FilesWatchService(SSLClient sslclient, ClientWindow appWindow, String rootDir) {
    	this.appWindow = appWindow;
        //objects that store previously created WatchKey keys in the WatchService
        this.keys = new HashMap<WatchKey,Path>();
        this.trace = true;
        this.sslclient = sslclient;
        this.protocol = new Protocol2(sslclient);
        this.rootDir = rootDir;
        try {
            this.watchService = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        this.path = Paths.get(rootDir);
        
        
        }

    /**
     * This only registers the JNotify watch with a listener. All synchronization then happens
     * inside the listener callbacks.
     */
    public void run() {
	    try {

	    	//Наблюдение за созданием, удалением, изменением и переименованием файлов
	    	int mask = JNotify.FILE_CREATED  | 
		            JNotify.FILE_DELETED  | 
		            JNotify.FILE_MODIFIED | 
		            JNotify.FILE_RENAMED;
	     
	    	// The subtree is watched recursively, so files in new subfolders are reported without
	    	// extra registration.
	    	boolean watchSubtree = true;
	     
		    // watch
		    watchId = JNotify.addWatch(rootDir, mask, watchSubtree, new JNotifyListener() {
		    	
		    	
				// Событие переименования файла в директории
				public void fileRenamed(int wd, String rootPath, String oldName, String newName) {
					// Папка или файл, перенесённые в корневую папку извне, приходят без старого
					// имени; временный файл, переименованный в обычный (так сохраняют редакторы),
					// не был на сервере: для сервера это создание.
					if (oldName == null || isFileForSync(oldName) == false) {
						fileCreated(wd, rootPath, newName);
						return;
					}
					// The old name passed the filter above; a rename to an excluded name is ignored
					// entirely, so nothing is sent for it here.
					if(isFileForSync(newName) == true )
					{
						actions.add(new Action(oldName,"RENAME",newName));
						
						Long current = System.currentTimeMillis();
						
						// Storing the rename time here means a modify event for the new name
						// within the next 5000 ms is treated as a repeat and is not sent, unless
						// the file changed after the rename.
						fileModifyHashMap.put(newName, current);
						fileRenameHashMap.put(newName, current);
						if(protocol.renameOnServer(oldName,newName)){
							for (FileSynchronizedListener fsl : fsListeners) {
								fsl.fileSynchronizedResult("\"" + oldName + "\" успешно переименован в \"" + newName + "\" на сервере.");
							}
							appWindow.setGreenIcon();
							deleteAction(oldName);
							deleteAction(newName);
						} else {
							Logger.console("Ошибка переименования \"" + oldName + "\" в \"" + newName + "\" на сервере.");
							for (FileSynchronizedListener fsl : fsListeners) {
								fsl.fileSynchronizedResult("Ошибка переименования \"" + oldName + "\" в \"" + newName + "\" на сервере.");
							}
							appWindow.setRedIcon();
						}
					}
					
				}
				/**
				 * Событие модификации файла.
				 * Для директорий ничего не делается.
				 * Для файла, которого ещё нет в fileHandlerHashSet, через небольшую паузу
				 * вызывается onModifyTimer, проверяющий время предыдущего изменения в HashMap.
				 */
				//////////////////////////////Изменение файла или директории///////////////////////////////
				public void fileModified(int wd, String rootPath, String name) {
					if(isFileForSync(name) == false){return;}
					// если изменена папка, то ничего не нужно делать, т.к. файлы наблюдения добавляются автоматически.
					Path fullPath = Paths.get(rootDir).resolve(Paths.get(name));
					if(Files.isDirectory(fullPath)){
						Logger.syscons("\"" + name + "\" изменен. Действий не требуется.");
					} else {
						//добавим в массив событий
						actions.add(new Action(name,"MODIFY"));
						// An unreadable file is logged and turns the icon red. Its action is not
						// removed.
						if(Files.isReadable(fullPath)){
							
							try {
								BasicFileAttributes attr = Files.readAttributes(fullPath,
										  BasicFileAttributes.class);
								FileHandler fh = new FileHandler(
										Files.size(fullPath),
										attr.lastModifiedTime().toMillis(),
										name);
								// add returns false when an equal FileHandler is already in the
								// set, by FileHandler's equals and hashCode. Such an event counts
								// as already handled, and nothing is sent.
								if(fileHandlerHashSet.add(fh)){
									Logger.syscons("\"" + name + "\" изменен.");
									
									// This sleep runs inside the listener callback, so it delays
									// the handling of this event by 50 ms before the time check.
									try{Thread.sleep(50);}catch(InterruptedException e){e.printStackTrace();}
									if( onModifyTimer(name) ){
										appWindow.addDebugSimpleItem("(onModifyTimer) true: " + name);
										deleteAction(name);
									} else {
										appWindow.addDebugSimpleItem("(onModifyTimer) false: " + name);
									}
				
								}else {
									Logger.syscons("Такой файл (" + name + ") уже был. Действий не требуется.");
									appWindow.addDebugSimpleItem("Такой файл (" + name + ") уже был. Действий не требуется.");
									deleteAction(name);
									
								}
							} catch (IOException e) {
								Logger.syscons("Не удалось получить атрибуты файла \"" + name + "\".");
								appWindow.setRedIcon();
							}
						} else {
							Logger.syscons("Файл \"" + name + "\" недоступен для чтения.");
							appWindow.setRedIcon();
						}
					}
			    }
		
				//Удаление в директории\файла
				public void fileDeleted(int wd, String rootPath, String name) {
					if(isFileForSync(name) == false){return;}
					appWindow.addDebugItem("delete: \"" + name + "\"");
					actions.add(new Action(name,"DELETE"));
					// The result reflects only the server-side delete, since the local file is
					// already gone when this event arrives.
					if(onDelete(name)){
						Logger.console("\"" + name + "\" удален на клиенте.");
						for (FileSynchronizedListener fsl : fsListeners) {
							fsl.fileSynchronizedResult("Файл \"" + name + "\" удален с сервера.");
						}
						appWindow.setGreenIcon();
						deleteAction(name);
						
					} else {
						Logger.console("Ошибка удаления файла '"+name+"' на сервере.");
						for (FileSynchronizedListener fsl : fsListeners) {
							fsl.fileSynchronizedResult("Ошибка удаления файла \"" + name + "\" на сервере.");
						}
						appWindow.setRedIcon();
					}
	
				}
	
				//Создание файла/папки в директории
				public void fileCreated(int wd, String rootPath, String name) {

					if(isFileForSync(name) == false){return;}
					appWindow.addDebugItem("create: \"" + name + "\"");
					actions.add(new Action(name,"CREATE"));
					onCreate(name);
				}
			});
        
	        //Поток периодического вывода сообщения (не запускается)
	        Thread periodClearingThread = new Thread(new Runnable(){

				@Override
				public void run() {
							// The loop wakes every 10000 ms, and an interrupt ends it.
							long timeoutInMilis = 10000;

							while(true){
						      try {
								Logger.console("Чистим fileHandlerHashSet");
						        Thread.sleep(timeoutInMilis);
						      } catch (InterruptedException e) {
						        break;
						      }
							}
				}
	        	
	        });
	    } catch (IOException e) {
	    	for (FileSynchronizedListener fsl : fsListeners) {
	    		fsl.fileSynchronizedResult("Не удалось начать наблюдение за папкой \"" + rootDir + "\": " + e.getMessage());
	    	}
	    	appWindow.setRedIcon();
	    	e.printStackTrace();
	    }
    }

	/**
	 * Снимает наблюдение за папкой, если оно есть; run() ставит его снова.
	 */
	public void stopWatch() {
		try {
			if (watchId != -1) {
				JNotify.removeWatch(watchId);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		watchId = -1;
	}

	/**
	 * Every pattern uses find, so it matches anywhere in the relative name, not only at the end.
	 * "report.tmp.docx" is excluded by the last pattern, "a.tmpl" passes. "a.Tmp" passes, because
	 * only "tmp" and "TMP" are listed. "a.swp" passes, while ".a.swp" and "a.b.swp" are excluded.
	 */
	private boolean isFileForSync(String filename) {
		//rename ~$ ignore
		Pattern p = Pattern.compile("(.*)\\~\\$(.*)");
		Matcher m = p.matcher(filename);
		if(m.find()){
			return false; //ignore ~$
		}
		//rename ~WR ignore
		Pattern p1 = Pattern.compile("(.*)\\~WR(.*)");
		Matcher m1 = p1.matcher(filename);
		if(m1.find()){
			return false; //ignore ~WR
		}
		//*.TMP.tmp for MS
		Pattern p2 = Pattern.compile("(.*)\\.TMP\\.tmp\\b");
		Matcher m2 = p2.matcher(filename);
		if(m2.find()){
			return false; //ignore .tmp files
		}
		//.\~lock.
		Pattern p3 = Pattern.compile("\\.\\~lock\\.");
		Matcher m3 = p3.matcher(filename);
		if(m3.find()){
			return false; //ignore lock files
		}
		//.*.swp
		Pattern p4 = Pattern.compile("\\.(.*)\\.swp");
		Matcher m4 = p4.matcher(filename);
		if(m4.find()){
			return false; //ignore .swp files
		}
		
		Pattern p5 = Pattern.compile("(.*)\\.(tmp|TMP)\\b");
		Matcher m5 = p5.matcher(filename);
		if(m5.find()){
			return false; //ignore .tmp files
		}

		return true;
	}
	/**
	 * The file is checked up to six times with a 1-second sleep after each of the first five
	 * failures, so the method gives up after about 5 seconds. An interrupt is printed and waiting
	 * continues.
	 */
	private boolean waitFileIsReadable(Path fullPath){
		boolean exit = false;
		int counter = 0;
		while( !exit ){
			if(Files.isReadable(fullPath))
			{
				return true;
			}
			else {
				
				counter++;
				if( counter > 5){
					Logger.console("К файлу нет доступа более 5 секунд...");
					return false;
				} else {
					Logger.console("Ждем 1 секунду.");
				}
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Logger.console("Прошла 1 секунда. Продолжаем.");
				
			}
		}
		return false;
	}

	 /**
	  * Adds FileSynchronizedListener object to this FilesWatchService to be 
	  * notified about synchronization results.
	  * @param listener object that listens to the results
	  */
	 public void addFileSynchronizedListener(FileSynchronizedListener listener) {
		 fsListeners.add(listener);
	 }
	 
	 /**
	  * Returns list of listeners that user of this FilesWatchService has assigned to be notified
	  * about synchronization results
	  */
	 public FileSynchronizedListener[] getFileSynchronizedListeners() {
	 	// This returns a new array, so changes the caller makes to it do not alter the registered
	 	// listeners.
	 	return fsListeners.toArray(new FileSynchronizedListener[fsListeners.size()]);
	 }
	 
	 /** 
	  * Remove assigned listener object
	  * @param listener  : which object needs to stop listening
	  */
	 public void removeFileSynchronizedListener(FileSynchronizedListener listener) {
		 fsListeners.remove(listener);
	 }

    /**
     * A file is sent on its first modify event, and again when more than 5000 ms have passed
     * since the stored time or the file was changed at or after that time. Other events inside
     * that window return true without sending: what they report was read by the last attempt. The
     * stored time moves only when a send is attempted, so the window counts from the last attempt.
     * Example: send at 0, events for changes made before 0 at 3000 and 4900 are skipped, an event
     * at 5200 sends and stores 5200; a change made at 3000 is sent at once.
     */
    private boolean onModifyTimer(String relativePath) {
	    		Long current = System.currentTimeMillis();
				Long prev = fileModifyHashMap.get(relativePath);
				
				if(prev != null)
				{
					// The comparison is strict, so an event exactly 5000 ms after the stored time
					// is still skipped, unless the file changed since that time.
					if((current - prev) > 5000 || Paths.get(rootDir).resolve(relativePath).toFile().lastModified() >= prev){
						System.out.println("(current-prev) = " + (current-prev));
						fileModifyHashMap.put(relativePath,current);
						//modify
						if(onModify(relativePath))
							return true;
						else return false;
					}
					//пришел ивент об изменении того же файла менее чем через 5 секунд после предыдущего, файл с тех пор не менялся
					return true;
				} else {
					//это первый ивент о изменении файла (такой файл ранее не изменялся)
					fileModifyHashMap.put(relativePath, current);
					//вызываем действие по изменению файла
					if(onModify(relativePath))
						return true;
					else return false;
				}
    }
    
 


	private boolean onModify(String relativePath) {
		String log_prefix = "";
		Path fullPath = Paths.get(rootDir).resolve(Paths.get(relativePath));
		File fullFile = fullPath.toFile();
		
        if(Files.isReadable(fullPath)){
        	
			if(protocol.sendFile(fullFile)){
				for (FileSynchronizedListener fsl : fsListeners) {
					fsl.fileSynchronizedResult(log_prefix + "Файл \"" + relativePath + "\" скопирован на сервер.");
				}
				appWindow.setGreenIcon();
				return true;
			} else {
				for (FileSynchronizedListener fsl : fsListeners) {
					fsl.fileSynchronizedResult(log_prefix + "Произошла ошибка отправки файла \"" + relativePath +"\".");
				}
				Logger.console(log_prefix + "Произошла ошибка отправки файла \"" + relativePath +"\".");
				appWindow.setRedIcon();
				return false;
			}
		} else {
			for (FileSynchronizedListener fsl : fsListeners) {
				fsl.fileSynchronizedResult(log_prefix + "Файл \"" + relativePath + "\" изменен, но недоступен для чтения.");
			}
			Logger.console(log_prefix + "Файл \"" + relativePath + "\" изменен, но недоступен для чтения.");
			appWindow.setRedIcon();
			return false;
		}
	}
	 
	 
	
    
    /**
     * For a directory, this sends one MKDIR request per entry from dirsList and reads exactly one
     * reply line after each. Replies are matched to requests by order on the shared input stream,
     * so the send and readLine must stay paired.
     */
    private void onCreate(String relativePath) {
    	String log_prefix = "";
    	try {
			Path	fullPath = Paths.get(rootDir).resolve(Paths.get(relativePath));
	    	File 	fullFile = fullPath.toFile();
	 
	    	if(Files.isDirectory(fullPath))
	    	{
	    		// listFiles returns null when the path cannot be listed. In that case neither
	    		// subdirectories nor files are sent, and the method returns.
	    		if(fullFile.listFiles()!=null){
	    			
	    		ArrayList<DirHandler> dhList = sslclient.dirsList(fullFile);
	    		for(DirHandler dh : dhList){
	    			String dirname = fullPath.toString() + sslclient.getSeparator() + dh.getDirName();
	    			// The directory name is made relative to the watched root before sending.
	    			// Example: with root /sync/ and a new folder /sync/a holding b, the message
	    			// is "MKDIR:a/b" (the local separator).
	    			Path p = path.relativize(Paths.get(dirname));
	    			
	    			sslclient.sendMessage("MKDIR:" + p);
					
					/////////////////////////////
					//Creating directory on server protocol:
					
						String msg = null;
						// If the stream has ended, readLine returns null. That directory is then
						// skipped without any report or icon change.
						if ((msg = sslclient.inMessage.readLine()) != null) {
							if(msg.equals("DIR_CREATED")){
								for (FileSynchronizedListener fsl : fsListeners) {
									fsl.fileSynchronizedResult(log_prefix + "Директория \"" + p + "\" успешно создана на сервере.");
								}
								appWindow.setGreenIcon();
								deleteAction(relativePath);
							} else if(msg.equals("DIR_DOES_NOT_CREATED")){
								for (FileSynchronizedListener fsl : fsListeners) {
									fsl.fileSynchronizedResult(log_prefix + "Ошибка создания папки \"" + p + "\" на сервере!");
								}
								Logger.console(log_prefix + "Ошибка создания папки \"" + p + "\" на сервере!");
								appWindow.setRedIcon();
							} else if(msg.equals("DIR_EXISTS")){
								Logger.console(log_prefix + "Папка \"" + p + "\" не создана на сервере, т.к. она уже существует.");
								appWindow.setGreenIcon();
							} else {
								for (FileSynchronizedListener fsl : fsListeners) {
									fsl.fileSynchronizedResult(log_prefix + "Неожиданная команда от клиента.");
								}
								Logger.console(log_prefix + "Неожиданная команда от клиента.");
							}
						}
	    		}
	    		// After the subdirectories, each file from filesList is sent on its own. A failure
	    		// turns the icon red but does not stop the remaining files.
	    		ArrayList<FileHandler> fhList = sslclient.filesList(fullFile);
	    		for(FileHandler fh : fhList){
	    			String filename = fullPath.toString() + sslclient.getSeparator() + fh.getFileName();
	    			if(protocol.sendFile(new File(filename)) ){
	    				///File send ok.
	    				for (FileSynchronizedListener fsl : fsListeners) {
							fsl.fileSynchronizedResult(log_prefix + "Файл \"" + filename + "\" скопирован на сервер.");
						}
	    				appWindow.setGreenIcon();
	    			} else {
	    				//File send failed.
	    				Logger.console(log_prefix + "Произошла ошибка отправки файла \"" +  filename  + "\".");
	    				appWindow.setRedIcon();
						}
	    			}
	    		
	    		}
	    		return;
	    	}
	    	
	    	//файл
	    	if(Files.isReadable(fullPath)){ 
	         	/////////////////////////////
				//Отправка файла на сервер:
					    if(protocol.sendFile(fullFile)){
					    	for (FileSynchronizedListener fsl : fsListeners) {
    							fsl.fileSynchronizedResult(log_prefix + "Файл \"" + fullPath.toString() + "\" получен сервером.");
    						}
    						appWindow.setGreenIcon();
    						deleteAction(relativePath);
    						return;
    					} else {
    						for (FileSynchronizedListener fsl : fsListeners) {
    							fsl.fileSynchronizedResult(log_prefix + "Произошла ошибка отправки файла \"" +  fullPath.toString() + "\".");
    						}
    						Logger.syscons(log_prefix + "Произошла ошибка отправки файла \"" +  fullPath.toString() + "\".");
    						appWindow.setRedIcon();
    						return;
    					}
	        }else{
 		       for (FileSynchronizedListener fsl : fsListeners) {
					fsl.fileSynchronizedResult(log_prefix + "Файл \"" +  fullPath.toString() + "\" недоступен для чтения.");
	        	}
	       		Logger.console(log_prefix + "Файл " + fullPath.toString() + " недоступен для чтения.");
	       		appWindow.setRedIcon();
	       		return;
	        }
		} catch (IOException e) {
			for (FileSynchronizedListener fsl : fsListeners) {
				fsl.fileSynchronizedResult(log_prefix + "Ошибка создания папки \"" + relativePath + "\" на сервере!");
			}
			appWindow.setRedIcon();
			e.printStackTrace();
		}
	    	
    }
    
    private boolean onDelete(String relativePath){
        if(protocol.deleteFileOnServer(relativePath)){
 		       return true;
        }else{
        	return false;
        }
    }
    
    private void debugFHList() {
    	appWindow.addDebugItem("Current fileHandlerHashSet:");
		for(FileHandler fh :fileHandlerHashSet){
			appWindow.addDebugItem("--- " + fh.toString());
		}
		
	}
    
    private void debugActions() {
    	try{
			Thread.sleep(100);
		}catch(InterruptedException e){
			e.printStackTrace();
		}
		appWindow.addDebugSimpleItem("\n<ACTIONS LIST>:");
		for(Action a : actions){
			appWindow.addDebugSimpleItem(a.toString());
		}
		appWindow.addDebugSimpleItem("</ACTIONS LIST>");
	}
    
    private void deleteAction(String filename) {
    	actions.removeIf(a -> filename.equals(a.getFilename()));
	}
	
	
}
