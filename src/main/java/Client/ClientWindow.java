/*
 * Builds the client's main Swing window: a top bar with a connection indicator, a tabbed area
 * holding the activity log and an about page, and a menu. Other code pushes state in through
 * setConnected, the log methods and the FileSynchronizedListener callbacks. The Reconnect menu
 * item pushes events out to every registered ReconnectServerListener. The constructor lays
 * everything out and makes the window visible before returning.
 */
package Client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;

public class ClientWindow extends JFrame implements FileSynchronizedListener {
	
	private JTextArea jtaLog;
	private JTextArea jtaDebug;
	private JButton btnOnline;
	private Color red = Color.RED;
	private Color green = Color.GREEN;
	/**
	 * Mirrors the last value given to setConnected; it starts false, so the indicator first shows
	 * the disconnected state.
	 */
	private boolean isConnected = false;
	private Indicator jpIndicator;
	private JLabel picLabel;
	IndicatorImage ii;
	JPanel main;
	JPanel top;
	JPanel debugTab;
	/**
	 * The window the user sees: every component, the menu, the bounds and the visibility call are
	 * applied to this frame rather than to this object.
	 */
	JFrame frame;
	/**
	 * Reconnect calls these listeners in registration order; a listener added twice is called
	 * twice.
	 */
	private ArrayList<ReconnectServerListener> rsListeners = new ArrayList<>();
	
	public ClientWindow(ClientSettings clientSettings) {
		
		this.frame = new JFrame();
		this.main = new JPanel();
		this.top = new JPanel();
		
		// Loads icon.png by a relative path from the working directory; setRedIcon and
		// setGreenIcon later replace it the same way.
		Image icon = Toolkit.getDefaultToolkit().getImage("icon.png");
		this.frame.setIconImage(icon);
		
		JPanel aboutTab = new JPanel();
		aboutTab.setLayout(new BorderLayout());
		JTextPane aboutTP = new JTextPane();
		aboutTab.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		// The content type must be set before setText so that the string is parsed as HTML rather
		// than shown as raw markup.
		aboutTP.setContentType("text/html");
		aboutTP.setText("<html>"
				+ "<h2>О приложении</h2>"
				+ "<p><strong>FileClient</strong> (версия "+clientSettings.getClientVersion()+") - клиент для синхронизации файлов с сервером FileServer.</p>"
				+ "<p>Перед использованием убедитесь в корректности конфига client.conf в директории с исполняем файлом FileClient.jar.</p>"
				+ "<p>Запуск клиента: java -jar FileClient.jar</p>"
				+ "<p>...или просто двойным кликом на файле FileClient.jar</p>"
				+ "<p>Настройки по-умолчанию:"
				+ "<ul><li>директория с рабочими файлами (документы, изображения и т.п.) клиента: \"C:/temp/JavaFileClient/\".<br />"
				+ "<li>адрес:порт сервера по-умолчанию: \"127.0.0.1:5556\", протокол tcp.</li></ul>"
				+ "</p>"
				+ "<p><strong>Конфиденциальность</strong></p>"
				+ "<p>Программа совершает обмен данными только с указанным в настройках сервером FileServer и не отправляет никакой статистики и/или иных данных куда-либо.</p>"
				+ "<p><strong>Отказ от ответственности</strong></p>"
				+ "<p>Приложение распространяется \"как есть\", разработчик не несет ответственности за прямые и/или косвенные убытки, понесенные в результате использования программы.</p>"
		   		+ "<p>(c) 2023 devstudio.example</p>");
		aboutTP.setEditable(false);
		
		aboutTab.add(aboutTP);
		
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.add("Activity log", this.main);
		tabbedPane.add("О приложении", aboutTab);
		// The top bar lays components left to right and the log tab stacks them top to bottom, so
		// the log scroll pane fills the tab.
		this.top.setLayout(new BoxLayout(this.top, BoxLayout.X_AXIS));
		this.main.setLayout(new BoxLayout(this.main, BoxLayout.Y_AXIS));
		
		this.frame.getContentPane().add(BorderLayout.NORTH, this.top);
		this.frame.getContentPane().add(BorderLayout.CENTER, tabbedPane);
		// Places the window at screen position 600, 300 with a size of 1100 by 600 pixels.
		this.frame.setBounds( 600, 300, 1100, 600);
		this.frame.setTitle("FileClient (вер."+clientSettings.getClientVersion()+")");
		// Closing the window ends the whole process, including work running on other threads.
		this.frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
		
		
		// Menu
		JMenuBar menuBar = new JMenuBar();
        JMenu menuMenu = new JMenu("Menu");
        JMenuItem reconnectMenuItem = new JMenuItem("Reconnect");
        JMenuItem settingsMenuItem = new JMenuItem("Settings");
        JMenuItem aboutMenuItem = new JMenuItem("About");
        JMenuItem exitMenuItem = new JMenuItem("Exit");
        menuMenu.add(reconnectMenuItem);
        menuMenu.add(settingsMenuItem);
        menuMenu.add(aboutMenuItem);
        menuMenu.add(exitMenuItem);
        menuBar.add(menuMenu);
        this.frame.setJMenuBar(menuBar);

        // The anonymous subclass forwards each click to every registered listener. The list is
        // read at click time, so listeners added after construction are still reached.
        reconnectMenuItem.addActionListener(new ReconnectMenuListener() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		System.out.println("Reconnect action in ClienWindow");
        		for (ReconnectServerListener rsl : rsListeners) {
        			rsl.reconnectServer();
        		}
        	}
        });
        settingsMenuItem.addActionListener(new SettingsMenuListener(this.frame));
        aboutMenuItem.addActionListener(new AboutMenuListener(this.frame));
        exitMenuItem.addActionListener(new ExitMenuListener(this.frame));
		
		// JTextArea for logging
		jtaLog = new JTextArea();
		jtaLog.setEditable(false);
		jtaLog.setLineWrap(true);
		jtaLog.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		
		JScrollPane jspLog = new JScrollPane(jtaLog);
		
		main.add(jspLog);
		
		// Индикатор соединения с сервером
		this.jpIndicator = new Indicator(isConnected);
		// Точка рисуется в 8 пикселях от угла и имеет размер 10 пикселей.
		this.jpIndicator.setPreferredSize(new Dimension(26, 26));
		// The 26-pixel square fits an 8-pixel margin, the 10-pixel dot and 8 pixels on the far
		// side: 8 + 10 + 8 = 26.
		this.top.add(this.jpIndicator);
		
		
		
		// Shown last, after all components and the menu are in place, so the first paint already
		// includes them.
		this.frame.setVisible(true);
		
	}
	
	/**
	 * Stores the state and passes it to the indicator; repaint then schedules a redraw so the dot
	 * follows the new state.
	 */
	public void setConnected(boolean state) {
		if (state) {
			this.isConnected = true;
		} else {
			this.isConnected = false;
		}
		this.jpIndicator.setConnected(this.isConnected);
		this.jpIndicator.repaint();
	}
	
	/**
	 * Each line gets a timestamp prefix in the same pattern Action uses and is appended at the
	 * end; the log text keeps growing for the life of the window.
	 */
	public void addLogItem(String message) {
		LocalDateTime dateTime = LocalDateTime.now();
		jtaLog.append(dateTime.format(DateTimeFormatter.ofPattern("dd.MM.uu HH:mm:ss"))+" "+message+"\n");
	}
	
	/**
	 * Does nothing while the debug area is null, so callers need not check for it.
	 */
	public void addDebugItem(String message) {
		if (jtaDebug != null) {
			LocalDateTime dateTime = LocalDateTime.now();
			jtaDebug.append(dateTime.format(DateTimeFormatter.ofPattern("dd.MM.uu HH:mm:ss"))+" "+message+"\n");
		}
	}
	
	public void addDebugSimpleItem(String message) {
		if (jtaDebug != null) {
			jtaDebug.append(message+"\n");
		}
	}

	@Override
	public void fileSynchronizedFinished(File f) {
		// Uses the absolute path so that the log shows the file's full location.
		addLogItem("Файл \""+f.getAbsolutePath()+"\" успешно синхронизирован с сервером.");
		
	}

	@Override
	public void fileSynchronizedResult(String s) {
		// The same message goes both to the console through Logger and to the on-screen log.
		Logger.console(s);
		addLogItem(s);
		
	}
	
	public void setRedIcon() {
		Image icon = Toolkit.getDefaultToolkit().getImage("icon_red.png");
		this.frame.setIconImage(icon);
	}

	public void setGreenIcon() {
		Image icon = Toolkit.getDefaultToolkit().getImage("icon_green.png");
		this.frame.setIconImage(icon);
	}

	public void addReconnectServerListener(ReconnectServerListener listener) {
		this.rsListeners.add(listener);
	}
	
	/**
	 * Returns a new array, so a caller can iterate it while listeners are added or removed.
	 */
	public ReconnectServerListener[] getReconnectServerListeners() {
		return this.rsListeners.toArray(new ReconnectServerListener[this.rsListeners.size()]);
	}
	
	public void removeReconnectServerListener(ReconnectServerListener listener) {
		// List.remove drops only the first matching entry, so a listener registered twice stays
		// registered once.
		this.rsListeners.remove(listener);
	}
	
}
