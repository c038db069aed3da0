/*
 * Bootstraps a Swing applet client: init applies frame geometry from system properties, refuses to
 * continue when the local JRE is older than a server-required version, and otherwise opens a
 * splash window whose action runs realLoadApplet. That method syncs the ext3 and then the bin3
 * directory under java.home with the server's file lists, records the ext3 entry names in a set
 * owned by the class loader, asks that loader to add the ext3 jars, and finally builds a new
 * JFrame hosting the loader class named by the LoaderAppletClass parameter. Every server exchange
 * goes through callServlet, which posts a serialized RequestVO and reads back a ResponseVO through
 * a class-name allowlist. System properties act as state shared with other code, for example
 * ClientCodeCache and ClientLocalIP, which are computed once and then read back from the
 * properties.
 */
package cn.com.jalredor.wlappletloader.ui;

import cn.com.jalredor.wlappletloader.to.ClassFileVO;
import cn.com.jalredor.wlappletloader.to.RequestVO;
import cn.com.jalredor.wlappletloader.to.ResponseVO;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.Inflater;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The applet is its own ActionListener only for the two buttons of the upgrade error panel; menu
 * items and the splash action use separate listeners.
 */
public class WebLightAppletContainer extends JApplet implements ActionListener {

	private static final long serialVersionUID = -4184280533243380399L;

	/**
	 * Both buttons are created in getErrorPanel; until then they are null, and actionPerformed
	 * tells them apart by reference identity.
	 */
	private JButton btn_download, btn_exit = null;

	/**
	 * timeFormat and currDate are one shared mutable pair reused by every log line, including
	 * lines written by download threads, which is why getCurrTime is synchronized.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.SIMPLIFIED_CHINESE);
	private Date currDate = new Date();

	/**
	 * Runs the version check and splash setup; the heavy download work starts only when the splash
	 * window fires its action.
	 */
	public void init() {
		super.init();

		System.out.println("\r\n[" + getCurrTime() + "]开始加载WebLightAppletContainer...");

		// The host frame's geometry is the default here and is copied later by loadApplet onto the
		// replacement frame.
		Frame oldFrame = JOptionPane.getFrameForComponent(this);
		int li_x = (int) oldFrame.getLocation().getX();
		int li_y = (int) oldFrame.getLocation().getY();
		int li_width = (int) oldFrame.getSize().getWidth();
		int li_height = (int) oldFrame.getSize().getHeight();

		// Each REQ_FRAME_* property overrides just its own coordinate, and the frame is moved and
		// resized only if at least one was given; a non-numeric value makes parseInt throw before
		// the try block below, ending init.
		boolean isResetSize = false; // 是否要在启动时重新设置一下
		if (System.getProperty("REQ_FRAME_X") != null) {
			li_x = Integer.parseInt(System.getProperty("REQ_FRAME_X"));
			isResetSize = true;
		}

		if (System.getProperty("REQ_FRAME_Y") != null) {
			li_y = Integer.parseInt(System.getProperty("REQ_FRAME_Y"));
			isResetSize = true;
		}

		if (System.getProperty("REQ_FRAME_WIDTH") != null) {
			li_width = Integer.parseInt(System.getProperty("REQ_FRAME_WIDTH"));
			isResetSize = true;
		}

		if (System.getProperty("REQ_FRAME_HEIGHT") != null) {
			li_height = Integer.parseInt(System.getProperty("REQ_FRAME_HEIGHT"));
			isResetSize = true;
		}

		if (isResetSize) {
			oldFrame.setLocation(li_x, li_y);
			oldFrame.setSize(li_width, li_height);
		}

		// 检查本地JRE版本是否低于服务器端要求的版本
		String str_jreversion = System.getProperty("java.version");
		String str_serverDefineJreVersion = System.getProperty("SERVERCLIENTVERSION");
		if (str_serverDefineJreVersion != null && !str_serverDefineJreVersion.trim().equals("")) {
			// Worked example: local "1.8.0_101" splits to [1,8,0,101] and a required "1.8.0_99" to
			// [1,8,0,99]; index 3 differs, lengths 3 and 2 give li_compare = 1, so loading
			// continues. With "1.8" against "1.8.0" no common segment differs, so li_compare keeps
			// 2 - 3 = -1 and the error panel is shown.
			String[] str_localNums = str_jreversion.split("\\D+"); // 按各段数字比较,如1.8.0_101高于1.8.0_99
			String[] str_serverNums = str_serverDefineJreVersion.trim().split("\\D+");
			int li_compare = str_localNums.length - str_serverNums.length; // 共同的各段都相同时,段数少的低
			for (int i = 0; i < str_localNums.length && i < str_serverNums.length; i++) {
				if (!str_localNums[i].equals(str_serverNums[i])) { // 位数多的数大,位数相同时按字符比较
					li_compare = str_localNums[i].length() != str_serverNums[i].length() ? str_localNums[i].length() - str_serverNums[i].length() : str_localNums[i].compareTo(str_serverNums[i]);
					break;
				}
			}
			// On a lower version the error panel replaces the normal flow and init returns before
			// any property setup, splash or download.
			if (li_compare < 0) {
				showErrorPanel("当前版本是[" + str_jreversion + "],系统于[" + getLastStartTime() + "]已升级至[" + str_serverDefineJreVersion + "],请点击【升级系统】按提示操作,全过程大约耗时20秒！");
				return;
			}
		}

		try {
			// These properties are set before the splash appears so code running later in the JVM
			// can read them; ClientCodeCache also makes later getClientCodeCachePath calls return
			// the same path.
			addSysPropByServerReturnAsFirstTime();

			getContentPane().add(new JLabel("系统正在初始化.."));
			repaint();
			validate();

			// The splash window is passed back as the event source, and realLoadApplet uses it
			// both for progress text and to notice that the user closed it.
			new LoadSplashWindow(this, "系统正在加载....", new AbstractAction() {
						public void actionPerformed(ActionEvent e) {
							System.out.println("[" + getCurrTime() + "]开始出现等待计时框!!!");
							realLoadApplet((LoadSplashWindow) e.getSource());
						}
					});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * RemoteCallServletURL is the CALLURL applet parameter plus "/RemoteCallServlet"; this class
	 * itself calls SynchronizerServlet instead, built from the same parameter in callServlet.
	 */
	private void addSysPropByServerReturnAsFirstTime() {
		System.setProperty("RemoteCallServletURL", getParameter("CALLURL") + "/RemoteCallServlet");
		System.setProperty("WEBLIGHTCLASSLOADER", "WEBLIGHTCLASSLOADER");
		System.setProperty("ClientCodeCache", getClientCodeCachePath()); // 客户端主要代码缓存路径... 很重要..
	}

	/**
	 * LAST_STARTTIME is expected to start with eight digits in year, month, day order; a shorter
	 * value throws StringIndexOutOfBoundsException, and without the property today's date is
	 * formatted instead.
	 */
	private String getLastStartTime() {
		String str_lasttime = System.getProperty("LAST_STARTTIME");
		if (str_lasttime != null) {
			return str_lasttime.substring(0, 4) + "年" + str_lasttime.substring(4, 6) + "月" + str_lasttime.substring(6, 8) + "日";
		} else {
			SimpleDateFormat sdf_curr = new SimpleDateFormat("yyyy年MM月dd日", Locale.SIMPLIFIED_CHINESE);
			return sdf_curr.format(new Date());
		}
	}

	/**
	 * The host frame is forced to 900x500 at the screen origin and raised so the upgrade message
	 * and its buttons are visible regardless of earlier geometry.
	 */
	private void showErrorPanel(String _errMsg) {
		getContentPane().add(getErrorPanel(_errMsg));
		JOptionPane.getFrameForComponent(this).setSize(900, 500);
		JOptionPane.getFrameForComponent(this).setLocation(0, 0);
		JOptionPane.getFrameForComponent(this).toFront();
		repaint();
		validate();
	}

	/**
	 * Builds a fresh pair of buttons on each call, stores them in the fields and registers this
	 * applet as their listener, so actionPerformed matches the latest pair.
	 */
	private JPanel getErrorPanel(String _errMsg) {
		JPanel panel_content = new JPanel(new BorderLayout());
		JPanel panel_button = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel_button.setBackground(java.awt.Color.WHITE);
		Font font = new Font("宋体", Font.PLAIN, 12);

		btn_download = new JButton("升级系统");
		btn_exit = new JButton("退出系统");

		btn_download.addActionListener(this); // 按钮事件
		btn_exit.addActionListener(this); // 按钮事件

		btn_download.setFont(font);
		btn_exit.setFont(font);

		panel_button.add(btn_download); // 按钮
		panel_button.add(btn_exit); // 按钮
		panel_content.add(panel_button, BorderLayout.NORTH);

		JTextArea label = new JTextArea(_errMsg);
		label.setLineWrap(true);
		label.setBackground(java.awt.Color.WHITE);
		label.setEditable(false);
		label.setForeground(Color.RED);
		label.setFont(font);
		panel_content.add(label, BorderLayout.CENTER);

		return panel_content;
	}

	/**
	 * The order matters: ext3 is synced first so the name cache and addExt3Jars see the current
	 * jars, bin3 is synced afterwards, and loadApplet runs last; a closed splash window stops the
	 * sequence quietly between phases.
	 */
	public void realLoadApplet(LoadSplashWindow _splashWindow) {
		try {
			long ll_1 = System.currentTimeMillis();
			System.out.println("\r\n[" + getCurrTime() + "]开始比较与下载ext3包...");
			_splashWindow.setWaitInfo("开始比较与下载ext3包...");
			compareAndDownLoadFiles(_splashWindow, "ext3", "/lib/ext3");
			long ll_2 = System.currentTimeMillis();
			System.out.println("[" + getCurrTime() + "]比较与下载ext3包结束,共耗时[" + (ll_2 - ll_1) + "]毫秒");
			_splashWindow.setWaitInfo("比较与下载ext3包结束,共耗时[" + (ll_2 - ll_1) + "]毫秒");

			// Stops here if the user closed the splash window during the ext3 phase, skipping
			// caching, class path changes and the main page.
			if (_splashWindow == null || _splashWindow.isRealDispose()) {
				return;
			}

			long ll_3 = System.currentTimeMillis();
			System.out.println("\r\n[" + getCurrTime() + "]开始缓存记录Ext3所有文件名...");
			_splashWindow.setWaitInfo("开始缓存记录Ext3所有文件名...");
			// CacheAllExtClsNamesAtBS equal to "Y" asks the server for the names in one compressed
			// reply; any other value scans the local ext3 jars instead.
			if ("Y".equals(System.getProperty("CacheAllExtClsNamesAtBS"))) {
				loadAndCacheExt3AllCls_2(); // 从服务器端取得所有类名..第二种方式
			} else {
				loadAndCacheExt3AllCls_1(); // 直接遍历所有ext3文件所有类...第一种方式
			}
			long ll_4 = System.currentTimeMillis();
			_splashWindow.setWaitInfo("缓存记录Ext3所有文件名结束,共耗时[" + (ll_4 - ll_3) + "]毫秒");

			// 添加本地文件...
			long ll_5 = System.currentTimeMillis();
			System.out.println("\r\n[" + getCurrTime() + "]开始添加本地ClassPath...");
			_splashWindow.setWaitInfo("开始添加本地ClassPath...");
			addExt3JarToClassPath();
			long ll_6 = System.currentTimeMillis();
			System.out.println("[" + getCurrTime() + "]添加本地ClassPath成功结束,共耗时[" + (ll_6 - ll_5) + "]毫秒");
			_splashWindow.setWaitInfo("添加本地ClassPath成功结束,共耗时[" + (ll_6 - ll_5) + "]毫秒");

			long ll_7 = System.currentTimeMillis();
			System.out.println("\r\n[" + getCurrTime() + "]开始比较与下载bin3包...");
			_splashWindow.setWaitInfo("开始比较与下载bin3包...");
			compareAndDownLoadFiles(_splashWindow, "bin3", "/bin/bin3");
			long ll_8 = System.currentTimeMillis();
			System.out.println("[" + getCurrTime() + "]比较与下载bin3包结束,共耗时[" + (ll_8 - ll_7) + "]毫秒");
			_splashWindow.setWaitInfo("比较与下载bin3包结束,共耗时[" + (ll_8 - ll_7) + "]毫秒");

			// 计时!!
			System.out.println("\r\n[" + getCurrTime() + "]处理ext3与bin3总共耗时[" + (ll_8 - ll_1) + "]毫秒,初期加载的第二阶段到此结束!!!");
			_splashWindow.setWaitInfo("正在加载系统主页面...");

			if (_splashWindow == null || _splashWindow.isRealDispose()) {
				return;
			}

			loadApplet();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Exceptions inside compareAndDownLoadFiles are caught there, so this dialog mostly
			// reports failures from the later phases.
			JOptionPane.showMessageDialog(_splashWindow, "加载页面失败,请至控制台查看详细原因!");
		}
	}

	/**
	 * Asks the server for a "compare_" + type listing mapping server paths to Long sizes, then
	 * works by base file name: a missing local file is downloaded, a file whose length differs is
	 * re-downloaded, an equal length is kept, and local files absent from the listing are deleted.
	 * Only lengths are compared, so content is not checked.
	 */
	private void compareAndDownLoadFiles(LoadSplashWindow _splashWindow, String _type, String _clientJreDir) {
		try {
			if (_splashWindow != null && !_splashWindow.isRealDispose()) {
				System.out.println("[" + getCurrTime() + "]开始远程调用进行比较" + _type + "包的文件清单....");
				long ll_1 = System.currentTimeMillis();

				RequestVO parVO = new RequestVO();
				parVO.setRequestType("compare_" + _type);
				parVO.setClientIP(getLocalHostIP());
				ResponseVO returnVO = callServlet(parVO);
				// The map values must be Long because of the unboxing cast below; a null value
				// throws NullPointerException, which the outer catch reports, ending the whole
				// pass.
				HashMap map_serverFiles = (HashMap) returnVO.getUserMap(); // 返回的是服务器端所有文件名及其大小
				String[] str_serverFileNames = (String[]) map_serverFiles.keySet().toArray(new String[0]);

				long ll_1_conn = System.currentTimeMillis();
				System.out.println("[" + getCurrTime() + "]远程调用比较" + _type + "包文件清单成功结束,网络耗时[" + (ll_1_conn - ll_1) + "],服务器端共有[" + str_serverFileNames.length + "]个文件!!\r\n");

				String str_clientext3dir = System.getProperty("java.home").replace('\\', '/') + _clientJreDir;
				File file_ext3dir = new File(str_clientext3dir); // 获得本地目录下的文件..
				if (!file_ext3dir.exists()) { // 如果该目录不存在,则创建..
					file_ext3dir.mkdirs();
				}

				int li_dealcount = 0; // 处理的文件数
				// The local listing is taken before any download, so files written during this
				// pass are judged only by the deletion step's server name set.
				String[] str_clientFileNames = file_ext3dir.list(); // 列出所有文件名
				HashSet hs_serverFiles = new HashSet();
				for (int i = 0; i < str_serverFileNames.length; i++) { // 循环遍历每一个文件..
					// Returning here also skips the deletion pass, so a pass cut short by closing
					// the window deletes nothing.
					if (_splashWindow == null || _splashWindow.isRealDispose()) { // 如果发现窗口没了,则不再处理了..
						return;
					}

					long ll_server = (Long) map_serverFiles.get(str_serverFileNames[i]);
					// Keeps the text after the last '/', e.g. "lib/ext3/a.jar" gives "a.jar"; a
					// name with no '/' is kept whole because lastIndexOf returns -1 and the start
					// becomes 0.
					String str_realFileName = str_serverFileNames[i].substring(str_serverFileNames[i].lastIndexOf("/") + 1, str_serverFileNames[i].length());
					System.out.println("\r\n[" + getCurrTime() + "]开始比较文件[" + str_realFileName + "]....");
					hs_serverFiles.add(str_realFileName);
					String str_clientExt3FileName = str_clientext3dir + "/" + str_realFileName; // 客户端文件名
					File file_client = new File(str_clientExt3FileName); // 新建一个文件句柄
					if (!file_client.exists()) { // 如果文件不存在,则自动下载!
						System.out.println("[" + getCurrTime() + "]正在加载[" + str_realFileName + "]......");
						_splashWindow.setWaitInfo("正在加载[" + str_realFileName + "]......");
						// The boolean argument only changes the wording of the download log
						// message; both calls fetch the file the same way.
						downLoadExt3JarFile(_splashWindow, str_clientext3dir, str_serverFileNames[i], _type, false, ll_server); // 下载文件..
						li_dealcount++;
					} else { // 如果文件存在,而且大小不一致,则需要从服务器上下载!
						long ll_client = file_client.length();
						if (ll_client != ll_server) { // 如果本地的文件尺寸与服务器上的不一致!则发生了版本变化!
							System.out.println("[" + getCurrTime() + "]正在加载[" + str_realFileName + "]...");
							_splashWindow.setWaitInfo("正在加载[" + str_realFileName + "]...");
							downLoadExt3JarFile(_splashWindow, str_clientext3dir, str_serverFileNames[i], _type, true, ll_server); // 下载文件..
							li_dealcount++;
						} else {
							System.out.println("[" + getCurrTime() + "]比较文件[" + str_realFileName + "],发现没有变化,跳过下载!!");
							_splashWindow.setWaitInfo("比较[" + str_realFileName + "],发现没有发生变化!!");
						}
					}
				}

				// 还要删除服务器端已没有的多余文件!
				for (int i = 0; i < str_clientFileNames.length; i++) {
					// A local name is kept only if some server path ends with exactly that base
					// name.
					if (!hs_serverFiles.contains(str_clientFileNames[i])) {
						new File(str_clientext3dir + "/" + str_clientFileNames[i]).delete();
						System.out.println("\r\n[" + getCurrTime() + "]删除本地文件[" + str_clientFileNames[i] + "]....");
						_splashWindow.setWaitInfo("删除本地文件[" + str_clientFileNames[i] + "]..");
						li_dealcount++;
					}
				}

				// li_dealcount counts attempted downloads and deletions, not successes, because
				// downLoadExt3JarFile reports its own errors instead of returning a result.
				if (li_dealcount == 0) {
					_splashWindow.setWaitInfo("没有发现" + _type + "新版本,系统继续...");
				}

				long ll_2 = System.currentTimeMillis();
				System.out.println("[" + getCurrTime() + "]处理" + _type + "目录文件结束,共下载了[" + li_dealcount + "]个文件,共耗时[" + (ll_2 - ll_1) + "]");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Files under 307200 bytes are fetched with one request; larger ones are split into byte
	 * ranges fetched in parallel by DownLoadFileThread and joined in range order before the single
	 * write at the end. Any failure is printed and leaves the existing local file untouched unless
	 * the write itself had begun.
	 */
	private void downLoadExt3JarFile(LoadSplashWindow _splashWindow, String _clientExt3dir, String _fileName, String _type, boolean _isupdate, long _serverFileSize) {
		try {
			long ll_1 = System.currentTimeMillis();
			String str_realFileName = _fileName.substring(_fileName.lastIndexOf("/") + 1, _fileName.length());
			int li_thread_count = 0; // 下载线程数

			ResponseVO returnResVO = null; // 返回数据
			long ll_oneThreadDefineSize = 307200L; // 一个线程的定义大小,大约300K
			int li_maxThreads = 3; // 最大线程数

			RequestVO parVO = null;
			if (_serverFileSize >= ll_oneThreadDefineSize) { // 如果超过了门限,则使用多线程了!
				// Worked example for 1,000,000 bytes: 1000000 / 307200 = 3 threads of 333333 bytes
				// with remainder 1, so 4 threads cover 0-333332, 333333-666665, 666666-999998 and
				// 999999-999999, the last end clipped from 1333331.
				int li_thcount = (int) (_serverFileSize / ll_oneThreadDefineSize); // 算线程数
				if (li_thcount > li_maxThreads) { // 如果超过最大线程数了..
					li_thcount = li_maxThreads; // 则使用最大线程数...
				}

				long ll_oneThreadSize = _serverFileSize / li_thcount; // 一个线程大小
				long ll_leftSize = _serverFileSize % li_thcount; // 剩下的大小,这个如果不能整除肯定会剩下一些没有下载,所以要计算...
				DownLoadFileThread[] threads = null;
				if (ll_leftSize == 0) {
					li_thread_count = li_thcount; // 如果没剩的,就按默认的就行了...
				} else {
					li_thread_count = li_thcount + 1; // 不能整除时,多开一个线程下载剩下的部分
				}
				threads = new DownLoadFileThread[li_thread_count];

				String str_clientIP = getLocalHostIP(); // 本地IP
				for (int i = 0; i < threads.length; i++) {
					// i is an int, but multiplying by the long slice size promotes the product to
					// long, so offsets of large files do not overflow.
					long ll_start_pos = i * ll_oneThreadSize; // 当前线程开始字节位置
					long ll_end_pos = ((i + 1) * ll_oneThreadSize - 1); // 结束位置
					if (ll_end_pos > (_serverFileSize - 1)) { // 如果结束位置大于服务器端的文件尺寸,则重置一下结束位置!
						ll_end_pos = _serverFileSize - 1;
					}

					threads[i] = new DownLoadFileThread(i + 1, _type, str_clientIP, _fileName, str_realFileName, ll_start_pos, ll_end_pos);
					threads[i].start();
				}

				// Segments are keyed by thread array index so each is collected once; server read
				// times are summed across threads, not maxed.
				HashMap uniteMap = new HashMap();
				long ll_totalreadTime = 0;
				// Polls every 5 ms with no timeout, so it waits as long as the slowest thread, and
				// callServlet sets unlimited connect and read timeouts.
				while (true) { // 不停的循环,看所有线程是否结束,如果真的结束了,则拼接!
					boolean isAllEnd = true; // 是否都结束
					for (int i = 0; i < threads.length; i++) {
						if (threads[i].isEnd()) {
							if (!uniteMap.containsKey(i)) {
								uniteMap.put(i, threads[i].getReturnFileBytes());
								ll_totalreadTime = ll_totalreadTime + threads[i].getReadTime();
							}
						} else { // 发现有一个线程还没结束,则设置为false
							isAllEnd = false;
						}
					}

					if (isAllEnd) { // 如果所有线程全部结束了,则按顺序拼接
						Integer[] li_keys = (Integer[]) uniteMap.keySet().toArray(new Integer[0]);
						// Integer keys sort numerically, so segment 0 is written first and the
						// bytes come out in file order.
						Arrays.sort(li_keys); // 对阵列排序一下!
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						for (int i = 0; i < li_keys.length; i++) {
							byte[] bytes = (byte[]) uniteMap.get(li_keys[i]);
							if (bytes != null) {
								bout.write(bytes);
							} else { // 有一个线程下载失败,拼不出完整的文件,不能写本地文件
								// Throwing here skips the write below, so a failed segment never
								// produces a truncated local jar.
								throw new Exception("加载[" + str_realFileName + "]之[" + (li_keys[i] + 1) + "]号线程失败,没有得到其分段");
							}
						}
						byte[] uniteBytes = bout.toByteArray();
						bout.close();

						ClassFileVO uniteFileVO = new ClassFileVO();
						uniteFileVO.setClassFileName(_fileName);
						uniteFileVO.setByteCodes(uniteBytes);
						// Wrapping the joined bytes in a ResponseVO lets both branches share the
						// write and logging code below.
						returnResVO = new ResponseVO();
						returnResVO.setFileVOs(new ClassFileVO[] { uniteFileVO });
						returnResVO.setReadFileTime(ll_totalreadTime);
						break;
					} else {
						Thread.sleep(5); // 等待5毫秒钟
					}
				}
			} else { // 文件较小,则使用一次请求下载!
				// This request carries no start or end positions, unlike the ranged requests in
				// DownLoadFileThread.
				parVO = new RequestVO(); // 参数对象
				parVO.setRequestType("download_" + _type); // 请求类型
				parVO.setClientIP(getLocalHostIP()); // 客户端IP
				parVO.setClassname(_fileName); // 要下载的文件名
				returnResVO = callServlet(parVO);
			}

			if (returnResVO.getFileVOs() != null) {
				// Only the first file VO is written, and the target file is replaced rather than
				// appended.
				ClassFileVO returnFileVO = returnResVO.getFileVOs()[0]; // 返回的是完整字节流.
				writeFileToClientJreExt3(_clientExt3dir + "/" + str_realFileName, returnFileVO);
				long ll_2 = System.currentTimeMillis();

				String str_msg = "远程调用加载文件成功结束,";
				if (_isupdate) {
					str_msg = str_msg + "因本地" + _type + "文件[" + str_realFileName + "]与服务器端大小不一而下载之,";
				} else {
					str_msg = str_msg + "因本地没有" + _type + "文件[" + str_realFileName + "]而下载之,";
				}

				str_msg = str_msg + "文件大小[" + returnFileVO.getByteCodes().length + "bytes=" + (returnFileVO.getByteCodes().length / 1024) + "K],";
				str_msg = str_msg + "使用线程数[" + li_thread_count + "],";
				// parVO stays null in the multi-thread branch, so handshake time appears only for
				// single-request downloads; network time is total elapsed minus the server read
				// time.
				str_msg = str_msg + "共耗时[" + (ll_2 - ll_1) + "]," + (parVO == null ? "" : ("握手耗时[" + parVO.getConnTime() + "],")) + "服务器端处理[" + returnResVO.getReadFileTime()
						+ "],网络传输耗时[" + (ll_2 - ll_1 - returnResVO.getReadFileTime()) + "]";
				System.out.println("[" + getCurrTime() + "]" + str_msg);
			} else {
				System.out.println("[" + getCurrTime() + "]下载" + _type + "文件[" + _fileName + "]失败,原因：返回的文件内容为null");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * An inner class so each thread can reuse the applet's callServlet and getCurrTime; the
	 * polling loop in downLoadExt3JarFile reads results only after isEnd turns true.
	 */
	class DownLoadFileThread extends Thread {

		private int threadIndex = -1;
		private String str_type = null;
		private String str_ip = null;
		private String str_fileName = null;
		private String str_realFileName = null;
		private long ll_begin_pos = 0;
		private long ll_end_pos = 0;

		/**
		 * Volatile and set in finally, so the poller sees completion even when the request throws;
		 * because clsVOs and readTime are written before this flag, a reader that sees true also
		 * sees them.
		 */
		volatile boolean isEnd = false;
		private ClassFileVO[] clsVOs = null;
		private long readTime = 0;

		public DownLoadFileThread(int _threadIndex, String _type, String _ip, String _fileName, String _realFileName, long _ll_start_pos, long _ll_end_pos) {
			this.threadIndex = _threadIndex;
			this.str_type = _type;
			this.str_ip = _ip;
			this.str_fileName = _fileName;
			this.str_realFileName = _realFileName;
			this.ll_begin_pos = _ll_start_pos;
			this.ll_end_pos = _ll_end_pos;
		}

		/**
		 * Sends one ranged "download_" + type request for the inclusive byte range ll_begin_pos to
		 * ll_end_pos.
		 */
		public void run() {
			try {
				long ll_1 = System.currentTimeMillis();
				RequestVO parVO = new RequestVO();
				parVO.setRequestType("download_" + str_type);
				parVO.setClientIP(str_ip);
				parVO.setClassname(str_fileName);
				parVO.setStartPos(ll_begin_pos);
				parVO.setEndPos(ll_end_pos);
				ResponseVO returnVO = callServlet(parVO);
				clsVOs = returnVO.getFileVOs();
				readTime = returnVO.getReadFileTime();
				long ll_2 = System.currentTimeMillis();
				System.out.println("[" + getCurrTime() + "]加载[" + str_realFileName + "]之[" + threadIndex + "]号线程,位置[" + ll_begin_pos + "-" + ll_end_pos + "],大小["
						+ ((ll_end_pos - ll_begin_pos) / 1024) + "]K,握手耗时[" + parVO.getConnTime() + "],共耗时[" + (ll_2 - ll_1) + "]毫秒,其中服务器抽取数据[" + readTime + "],网络传输["
						+ (ll_2 - ll_1 - readTime) + "]");
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				isEnd = true;
			}
		}

		public boolean isEnd() {
			return isEnd;
		}

		/**
		 * Null means the request failed or returned no file, which makes the joining loop abort
		 * the whole download.
		 */
		public byte[] getReturnFileBytes() {
			if (clsVOs != null && clsVOs[0] != null) {
				return clsVOs[0].getByteCodes();
			} else {
				return null;
			}
		}

		public long getReadTime() {
			return readTime;
		}
	}

	/**
	 * 写文件
	 */
	private void writeFileToClientJreExt3(String _fileName, ClassFileVO _fileVO) throws Exception {
		// The caller's catch then skips its success log; a file partly written before the failure
		// is left on disk, and the finally block flushes and closes it either way.
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(_fileName, false); // 不追加,覆盖原文件!
			fout.write(_fileVO.getByteCodes());
		} catch (Exception ex) { // 打印后抛出,调用者不再当作下载成功
			System.err.println("\r\n[" + getCurrTime() + "]下载文件后写本地[" + _fileName + "]失败!");
			throw ex;
		} finally {
			try {
				if (fout != null) {
					fout.flush();
					fout.close();
				}
			} catch (Exception ex1) {

			}
		}
	}

	/**
	 * 调用Servlet,默认不压缩
	 */
	private ResponseVO callServlet(RequestVO _parVO) throws Exception {
		return callServlet(_parVO, false); // 默认是不压缩!
	}

	/**
	 * 调用Servlet
	 * 
	 * @param _parVO
	 * @param _isZip 返回的数据是否压缩过
	 * @return
	 * @throws Exception
	 */
	private ResponseVO callServlet(RequestVO _parVO, boolean _isZip) throws Exception {
		// Posts the serialized request to CALLURL + "/SynchronizerServlet" and reads the reply
		// into memory before deserializing it. connTime covers URL creation through connection
		// setup here; it is stored in the request before serialization, so the server receives it
		// and callers read it from the same object afterwards.
		long ll_1 = System.currentTimeMillis();

		URL url = new URL(getParameter("CALLURL") + "/SynchronizerServlet");
		URLConnection conn = url.openConnection();

		// Only the exact value "https" of the transpro property switches on the SSL setup, and
		// setSSLContext casts the connection, so the URL must then really be https.
		if ("https".equals(System.getProperty("transpro", "http"))) {
			this.setSSLContext(conn);
		}

		conn.setDoInput(true); // 允许输入流，即允许下载
		conn.setDoOutput(true); // 允许输出流，即允许上传
		conn.setUseCaches(true); // 是否使用缓存
		conn.setConnectTimeout(0); // 无限等待!!!
		conn.setReadTimeout(0); // 无限等待!!!
		long ll_1_conn = System.currentTimeMillis();

		int li_connTime = (int) (ll_1_conn - ll_1);
		_parVO.setConnTime(li_connTime); // 握手耗时

		// The body is the Java serialization of the RequestVO, and Content-Length is taken from
		// its byte count.
		byte[] bytes = serialize(_parVO);
		conn.setRequestProperty("Content-type", "application/x-compress"); // 设置发送数据的格式
		conn.setRequestProperty("Content-Length", "" + bytes.length);
		OutputStream request_out = conn.getOutputStream();

		request_out.write(bytes); // 将对象输出流写入URLConnection
		request_out.flush();
		request_out.close();

		InputStream response_in = conn.getInputStream();
		// Without a Content-Length header ll_length stays -1, and the progress logs then show the
		// remaining size as unknown.
		String str_length = conn.getHeaderField("Content-Length"); // 取得服务器长度
		long ll_length = -1;
		if (str_length != null && !str_length.trim().equals("")) {
			ll_length = Long.parseLong(str_length);
			System.out.println("[" + getCurrTime() + "]返回的字节流长度是[" + ll_length + "=" + (ll_length / 1024) + "K]...");
		}

		byte[] inBytes = getByteFromInputStream(response_in, ll_length, _isZip); // 读取返回的字节流,并输出进度

		// The reply is decoded through deserialize, which admits only classes passing
		// isAcceptedClassName.
		return (ResponseVO) deserialize(inBytes);
	}

	/**
	 * 通过类加载器的addExt3Jars方法把Ext3中的Jar包加到ClassPath中!
	 */
	private void addExt3JarToClassPath() {
		// Reflection is used because the loader's type is known only at run time; a loader without
		// a public no-argument addExt3Jars method causes NoSuchMethodException, which is printed
		// and ignored.
		try {
			ClassLoader clsLoader = this.getClass().getClassLoader();
			Method method = clsLoader.getClass().getMethod("addExt3Jars");
			method.invoke(clsLoader);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fills the class loader's own set in place, so names added here are visible to the loader
	 * without passing anything back; the reply is requested compressed and read from the
	 * "FileNames" key of its user map.
	 */
	private void loadAndCacheExt3AllCls_2() {
		try {
			HashSet hst_ext3Cls = getAllExt3ClsSet(); // 缓存类名的集合
			if (hst_ext3Cls == null) {
				return; // 类加载器中没有该集合,则直接返回
			}

			long ll_1 = System.currentTimeMillis();
			RequestVO parVO = new RequestVO();
			parVO.setRequestType("getExt3JarClsNames");
			parVO.setClientIP(getLocalHostIP()); // 得到本地的IP
			ResponseVO returnVO = callServlet(parVO, true); // 以压缩的格式传输!!
			long ll_2 = System.currentTimeMillis();

			HashMap mapFileNames = (HashMap) returnVO.getUserMap();
			String[] str_allClsNames = (String[]) mapFileNames.get("FileNames"); // 返回所有类名
			if (str_allClsNames != null && str_allClsNames.length > 0) {
				for (int i = 0; i < str_allClsNames.length; i++) {
					hst_ext3Cls.add(str_allClsNames[i]);
				}
			}

			long ll_3 = System.currentTimeMillis();
			System.out.println("[" + getCurrTime() + "]获取Ext3Jar所有Class名称并缓存结束,共发现[" + (str_allClsNames == null ? "0" : str_allClsNames.length) + "]个文件,共耗时["
					+ (ll_3 - ll_1) + "],服务器端处理[" + returnVO.getReadFileTime() + "],网络耗时[" + (ll_2 - ll_1 - returnVO.getReadFileTime()) + "],客户端处理耗时[" + (ll_3 - ll_2) + "]");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 遍历Ext3目录下所有jar文件,逐一读取并缓存其中的所有文件名.
	 */
	private void loadAndCacheExt3AllCls_1() {
		// Adds the entry names of every file in the java.home lib/ext3 directory to the loader's
		// set; files that are not readable jars yield null and are skipped.
		HashSet hst_ext3Cls = getAllExt3ClsSet(); // 缓存类名的集合
		if (hst_ext3Cls == null) {
			return; // 类加载器中没有该集合,则直接返回
		}

		long ll_1 = System.currentTimeMillis();

		String str_clientext3dir = System.getProperty("java.home").replace('\\', '/') + "/lib/ext3";
		File file = new File(str_clientext3dir);
		if (!file.exists()) {
			System.out.println("[" + getCurrTime() + "]缓存记录Ext3所有文件名时,发现目录[" + str_clientext3dir + "]不存在,直接返回!");
			return; // 说明当前结束!
		}

		File[] files = file.listFiles(); // 读取所有文件....
		if (files.length <= 0) {
			System.out.println("[" + getCurrTime() + "]缓存记录Ext3所有文件名时,发现目录[" + str_clientext3dir + "]下没有一个文件!");
			return; // 说明当前结束!
		}

		for (int i = 0; i < files.length; i++) {
			HashSet hst_item = getOneFileAllPackages(files[i]); // 获得一个文件下的所有文件名
			if (hst_item != null) {
				hst_ext3Cls.addAll(hst_item);
			}
		}

		long ll_2 = System.currentTimeMillis();
		System.out.println("[" + getCurrTime() + "]缓存记录Ext3所有文件名结束,共发现[" + hst_ext3Cls.size() + "]个文件,耗时[" + (ll_2 - ll_1) + "]");
	}

	/**
	 * 得到一个文件下的所有类名.
	 * 
	 * @param _file
	 * @return
	 */
	public HashSet getOneFileAllPackages(File _file) {
		// Collects every non-directory entry name with '/' turned into '.', so "com/x/A.class"
		// becomes "com.x.A.class" with its suffix kept. On error it prints the trace and returns
		// null; the finally block closes both streams, and a close on a stream that was never
		// created throws NullPointerException, which is swallowed.
		FileInputStream fileInputStream = null;
		JarInputStream myJarInputStream = null;
		try {
			HashSet hst_packs = new HashSet(); // 所有的文件名
			fileInputStream = new FileInputStream(_file);
			myJarInputStream = new JarInputStream(fileInputStream);
			while (true) {
				JarEntry myJarEntry = myJarInputStream.getNextJarEntry();
				if (myJarEntry == null) {
					break;
				}

				if (!myJarEntry.isDirectory()) {
					String str_entry = myJarEntry.getName();
					str_entry = str_entry.replace('/', '.');
					hst_packs.add(str_entry);
				}
			}
			return hst_packs;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				myJarInputStream.close();
			} catch (Exception ex) {

			}
			try {
				fileInputStream.close(); // 不是jar包时JarInputStream没有建成,也要关闭文件
			} catch (Exception ex) {

			}
		}
		return null;
	}

	/**
	 * 得到扩展的里的所有类.
	 */
	private HashSet getAllExt3ClsSet() {
		// Returns the loader's live set rather than a copy made here; null means the loader has no
		// public getAllExt3ClsSet method, and both caching ways then do nothing.
		try {
			ClassLoader clsLoader = this.getClass().getClassLoader();
			Method method = clsLoader.getClass().getMethod("getAllExt3ClsSet");
			return (HashSet) method.invoke(clsLoader);
		} catch (Exception ex) {
			System.err.println("[" + getCurrTime() + "]寻找AppletClassLoader中的Ext3Set失败,原因:" + ex.getMessage() + ",将忽略该种过滤处理!");
			return null;
		}
	}

	/**
	 * 取得当前主机的IP地址!!
	 */
	private String getLocalHostIP() { // 这个方法很有可能会抛异常
		try {
			String str_ip = System.getProperty("ClientLocalIP");
			if (str_ip != null) {
				return str_ip;
			}
			str_ip = InetAddress.getLocalHost().getHostAddress();
			System.setProperty("ClientLocalIP", str_ip);
			return str_ip;
		} catch (Exception ex) {
			System.setProperty("ClientLocalIP", "0.0.0.0");
			return "0.0.0.0";
		}
	}

	/**
	 * 从流中一段一段取,并输出进度
	 * 
	 * @param _inputstream
	 * @param _length 总长度,未知时为-1
	 * @param _isZip 是否需要解压
	 * @return
	 */
	private byte[] getByteFromInputStream(InputStream _inputstream, long _length, boolean _isZip) {
		// Reads the reply in 2048-byte chunks, logging progress roughly every tenth of the known
		// length but at least every 10240 bytes. Example: length 500000 gives a 50000-byte step,
		// so a line is logged once more than 50000 bytes have arrived since the last one; with
		// length -1 the step is the 10240 minimum. Returns null if reading or decompression
		// throws, and both streams are closed in finally.
		ByteArrayOutputStream baos = null;
		long ll_1 = System.currentTimeMillis();
		try {
			long ll_limit = _length / 10; // 平均10次读完!
			if (ll_limit < 10240) {
				ll_limit = 10240; // 至少要10K
			}

			int len = -1;
			long ll_getedall = 0; // 总共得到了多少..
			long ll_lastgetedall = 0; // 上次输出进度时总共得到了多少..
			int li_cycle = 0; // 自上次输出进度后又读了多少
			// With an unknown length this renders as "-1=-1K".
			String str_all = _length + "=" + (_length > 0 ? (_length / 1024) : "-1") + "K";
			baos = new ByteArrayOutputStream();
			byte[] buf = new byte[2048];
			while ((len = _inputstream.read(buf)) != -1) {
				baos.write(buf, 0, len);
				li_cycle = li_cycle + len;
				ll_getedall = ll_getedall + len; // 累加总共得到的

				if (li_cycle > ll_limit) {
					long ll_thiscycleget = ll_getedall - ll_lastgetedall; // 此次循环所得的长度...
					// For an unknown length this is negative, so the log prints an unknown marker
					// instead of a byte count.
					long ll_allleft = _length - ll_getedall; // 还差多少
					long ll_2 = System.currentTimeMillis();
					System.out.println("[" + getCurrTime() + "]总共有[" + str_all + "],此次又获得[" + ll_thiscycleget + "=" + (ll_thiscycleget / 1024) + "K],耗时[" + (ll_2 - ll_1)
							+ "],现共获得[" + ll_getedall + "=" + (ll_getedall / 1024) + "K],还差[" + (ll_allleft > 0 ? (ll_allleft + "=" + (ll_allleft / 1024) + "K") : "未知") + "]...");
					li_cycle = 0; // 累加变量归0
					ll_lastgetedall = ll_getedall; // 总共
					ll_1 = ll_2; // 重置!!让下一个循环来做
				}
			}

			// Logs the tail read after the last progress line, so the logged amounts add up to the
			// full total.
			if (li_cycle > 0) { // 如果最后还有累加变量大于0..即最后不足一次进度的那部分..
				long ll_thiscycleget = ll_getedall - ll_lastgetedall; // 此次循环所得的长度...
				long ll_allleft = _length - ll_getedall; // 还差多少
				System.out.println("[" + getCurrTime() + "]总共有[" + str_all + "],最后一次获得[" + ll_thiscycleget + "=" + (ll_thiscycleget / 1024) + "K],耗时[" + (System.currentTimeMillis() - ll_1)
						+ "],现共获得[" + ll_getedall + "=" + (ll_getedall / 1024) + "K],还差[" + ll_allleft + "]...");
			}

			byte[] byteCodes = baos.toByteArray();
			// 如果在Servlet中压缩了,则这里再解压..
			if (_isZip) {
				byteCodes = decompressBytes(byteCodes);
			}
			return byteCodes;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				_inputstream.close();
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
			try {
				baos.close();
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns the serialized bytes, or null after printing the trace if writing fails.
	 */
	private byte[] serialize(Object _obj) {
		ByteArrayOutputStream buf = null;
		ObjectOutputStream out = null;
		try {
			buf = new ByteArrayOutputStream();
			out = new ObjectOutputStream(buf);
			out.writeObject(_obj);
			return buf.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				out.close();
			} catch (Exception ex) {
			}
		}
		return null;
	}

	/**
	 * Every class named in the stream must pass isAcceptedClassName and proxy classes are refused;
	 * a rejection raises InvalidClassException, which is caught, so the caller receives null.
	 */
	private Object deserialize(byte[] _bytes) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new ByteArrayInputStream(_bytes)) {
				protected Class<?> resolveClass(ObjectStreamClass _desc) throws IOException, ClassNotFoundException {
					if (!isAcceptedClassName(_desc.getName())) {
						throw new InvalidClassException(_desc.getName(), "不允许反序列化的类");
					}
					return super.resolveClass(_desc);
				}

				protected Class<?> resolveProxyClass(String[] _interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("不允许反序列化代理类");
				}
			};
			Object obj = in.readObject();
			in.close();
			return obj;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception e2) {
			}
		}
		return null;
	}

	/**
	 * 判断应答对象中出现的类是否允许反序列化: 应答对象所在包及java.lang,java.util,java.math中的类,它们的数组,基本类型数组
	 * 
	 * @param _name
	 * @return
	 */
	private static boolean isAcceptedClassName(String _name) {
		// Worked examples: "[Ljava.lang.String;" and "[[Ljava.lang.String;" reduce to
		// "java.lang.String", package java.lang, accepted; "[I" is a primitive array, accepted;
		// "java.util.concurrent.X" has package java.util.concurrent, which matches no allowed
		// name, so subpackages are refused. A name without a dot yields an empty package and is
		// refused.
		String str_name = _name.replaceAll("^\\[+L(.*);$", "$1"); // 对象数组取其元素的类名
		if (str_name.matches("\\[+[ZBCSIJFD]")) {
			return true; // 基本类型数组
		}
		String str_pkg = str_name.substring(0, Math.max(str_name.lastIndexOf('.'), 0));
		String str_voName = ResponseVO.class.getName();
		return str_pkg.equals(str_voName.substring(0, str_voName.lastIndexOf('.'))) || str_pkg.equals("java.lang") || str_pkg.equals("java.util") || str_pkg.equals("java.math");
	}

	/**
	 * 解压缩字节
	 * 
	 * @param _initbyte
	 * @return
	 */
	private byte[] decompressBytes(byte[] _initbyte) {
		// Inflates zlib data with at most length * 1000 / 1024 rounds of up to 1024 output bytes
		// each, e.g. 2048 input bytes allow 2000 rounds, about 2 MB of output; past the cap or on
		// an inflate error the loop stops and the bytes so far are returned.
		Inflater decompressor = new Inflater();
		decompressor.setInput(_initbyte);
		// Create an expandable byte array to hold the decompressed data
		ByteArrayOutputStream bos = new ByteArrayOutputStream(_initbyte.length);
		// Decompress the data
		int li_maxCycleCount = _initbyte.length * 1000 / 1024; // 限定最大循环次数
		byte[] buf = new byte[1024];
		int li_cyclecount = 0;
		// If the input is truncated, inflate keeps returning 0 without finishing, and only the
		// round cap ends the loop.
		while (!decompressor.finished()) {
			li_cyclecount++;
			if (li_cyclecount > li_maxCycleCount) { // 防止死循环!!
				break;
			}
			try {
				int count = decompressor.inflate(buf);
				bos.write(buf, 0, count);
			} catch (Exception ex) {
				ex.printStackTrace();
				break;
			}
		}
		decompressor.end(); // 释放解压器占用的本地内存
		try {
			bos.close();
		} catch (IOException e) {
		}
		// Get the decompressed data
		return bos.toByteArray();
	}

	/**
	 * 取得客户端代码缓存路径..
	 * 
	 * @return
	 */
	public String getClientCodeCachePath() {
		String str_clientCodeCache = System.getProperty("ClientCodeCache"); // 先取得缓存的属性
		if (str_clientCodeCache != null) {
			return str_clientCodeCache; // 直接返回属性值
		}

		StringBuffer sb = new StringBuffer();

		// 如果指定了强制的客户端代码缓存路径,则使用之
		if (System.getProperty("ForceClientCodeCache") != null && (!System.getProperty("ForceClientCodeCache").equals("")) && (!System.getProperty("ForceClientCodeCache").equals("null"))) {
			sb.append(System.getProperty("ForceClientCodeCache") + "\\");
		} else {
			sb.append(System.getProperty("user.home") + "\\WEBLIGHT_CODECACHE\\"); // 固定的路径前缀...
		}

		String str_initInputIp = System.getProperty("InitInputIP");
		if (str_initInputIp != null) {
			sb.append(str_initInputIp + "_"); // 如果有初始输入的IP,则使用之
		} else {
			sb.append(getParameter("SERVER_HOST_NAME") + "_");
		}

		String str_initInputPort = System.getProperty("InitInputPort");
		if (str_initInputPort != null) {
			sb.append(str_initInputPort + "_"); // 如果有初始输入的端口,则使用之
		} else {
			sb.append(getParameter("SERVER_PORT") + "_");
		}

		sb.append(getContextPath()); // contextPath

		if (System.getProperty("EnterServerVersion") != null) { // 如果指定了版本,则使用之..
			sb.append("\\V" + System.getProperty("EnterServerVersion") + "\\");
		} else { // 否则使用服务器最后启动时间作为版本
			sb.append("\\V" + getParameter("LAST_STARTTIME") + "\\");
		}

		str_clientCodeCache = sb.toString();
		System.setProperty("ClientCodeCache", str_clientCodeCache);
		return str_clientCodeCache;
	}

	/**
	 * 取得contextPath部分..
	 * 
	 * @return
	 */
	private String getContextPath() {
		// Missing, empty or "null" parameters become ""; a single leading '/' is removed, so
		// "/app" gives "app" and "//app" gives "/app".
		String tmp_contextPath = getParameter("APP_CONTEXT");
		if (tmp_contextPath == null || tmp_contextPath.equals("null") || tmp_contextPath.equals("")) {
			tmp_contextPath = "";
		}
		if (tmp_contextPath.startsWith("/")) { // 如果第一个仍然是"/",则只取以下部分!
			tmp_contextPath = tmp_contextPath.substring(1);
		}
		return tmp_contextPath;
	}

	/**
	 * Builds a replacement JFrame with the old frame's position and size, creates the class named
	 * by LoaderAppletClass through its no-argument constructor, and calls its loadApplet(JApplet,
	 * JPanel) with this applet and the new content panel. The new frame is shown and the old one
	 * disposed only after that call returns, so on any failure the old frame stays and the new one
	 * is never shown.
	 */
	private void loadApplet() {
		String str_loader_classname = getParameter("LoaderAppletClass");
		System.out.println("\r\n[" + getCurrTime() + "]开始加载系统主页面IAppletLoader=[" + str_loader_classname + "]...");
		try {

			Frame oldFrame = JOptionPane.getFrameForComponent(this);

			JFrame newframe = new JFrame();
			// Marks the new root pane with a client property so other code can identify this frame
			// as the root window.
			newframe.getRootPane().putClientProperty("WebPushFrameMark", "WebPushRootFrame"); // 将根框架标记!!

			// Closing is routed through windowClosing to onExit, which may cancel or merely notify
			// the server instead of closing the frame.
			newframe.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE); // 当关闭时什么也不做!

			if ("N".equals(System.getProperty("ISFRAMETITLEHAVEURL"))) {
				newframe.setTitle(System.getProperty("PROJECT_NAME")); // WebPush工程
			} else {
				newframe.setTitle(System.getProperty("PROJECT_NAME") + " - " + System.getProperty("URL") + "/login"); // WebPush工程
			}

			// REQ_FRAME_TITLE overrides both title forms chosen above.
			if (System.getProperty("REQ_FRAME_TITLE") != null) { // 在启动argument中有标题设置..
				newframe.setTitle(System.getProperty("REQ_FRAME_TITLE")); // 使用它的标题..
			}

			// 设置窗口图标
			String str_imgicon = System.getProperty("FrameImageIcon");
			if (str_imgicon != null && !str_imgicon.trim().equals("")) {
				// The icon is looked up as a class path resource under a fixed images folder; a
				// missing resource just leaves the default icon.
				URL imgurl = this.getClass().getResource("/cn/com/weblight/images/" + str_imgicon);
				if (imgurl != null) {
					ImageIcon icon = new ImageIcon(imgurl);
					if (icon != null) {
						newframe.setIconImage(icon.getImage());
					}
				}
			}

			newframe.setLocation(oldFrame.getLocation()); // 位置
			newframe.setSize(oldFrame.getSize()); // 大小

			// The menu bar is added unless ISFRAMEHAVEMENU is exactly "N".
			if (!"N".equals(System.getProperty("ISFRAMEHAVEMENU"))) {
				newframe.setJMenuBar(getMenuBar()); // 设置菜单
			}

			newframe.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					onExit(); // 退出系统..
				}
			});

			JPanel appletContentMainPanel = new JPanel(); // Applet的内容面板
			newframe.getContentPane().add(appletContentMainPanel); // 加入新的!

			// Class.forName without a loader argument resolves through this class's own loader,
			// the same loader that was asked to add the ext3 jars.
			Class loaderclass = Class.forName(str_loader_classname);
			Object appletLoader = loaderclass.newInstance(); // IAppletLoader的一个!
			Class[] cp = new Class[] { JApplet.class, JPanel.class };
			Object[] oa = new Object[] { this, appletContentMainPanel };
			Method method = loaderclass.getMethod("loadApplet", cp);
			method.invoke(appletLoader, oa);

			newframe.setVisible(true);
			newframe.toFront();

			oldFrame.dispose(); // 把原来的Frame关闭!!
		} catch (InvocationTargetException ex) {
			// Unwraps the exception thrown inside the loader's loadApplet so its own stack trace
			// is printed.
			ex.getTargetException().printStackTrace();

		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * 取得菜单
	 * 
	 * @return
	 */
	private JMenuBar getMenuBar() {
		// All six items share one listener that dispatches by identity; with ISFRAMEHAVEMENUITEM
		// equal to "N" the first two items are left off the menu but keep their listener.
		Font font = new Font("宋体", Font.PLAIN, 12);
		JMenuBar menuBar = new JMenuBar();
		menuBar.setBorder(BorderFactory.createEmptyBorder()); // 空的!!
		menuBar.setBackground(new Color(212, 208, 200));

		JMenu menu = new JMenu("系统菜单");
		menu.setFont(font);

		JMenuItem menuItem_1 = new JMenuItem("查看源代码"); // 第一个!
		JMenuItem menuItem_2 = new JMenuItem("查看对象参数"); // 第二个!
		JMenuItem menuItem_3 = new JMenuItem("查看系统属性"); // 第三个!
		JMenuItem menuItem_4 = new JMenuItem("查看控制台"); // 第四个!
		JMenuItem menuItem_5 = new JMenuItem("系统设置"); // 第5个!
		JMenuItem menuItem_6 = new JMenuItem("退出"); // 第6个!

		menuItem_1.setFont(font);
		menuItem_2.setFont(font);
		menuItem_3.setFont(font);
		menuItem_4.setFont(font);
		menuItem_5.setFont(font);
		menuItem_6.setFont(font);

		ActionListener menuListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == menuItem_1) {
					onShowAppletSource(); // 源代码!
				} else if (e.getSource() == menuItem_2) {
					onShowAppletProp(); // 参数!
				} else if (e.getSource() == menuItem_3) {
					onShowSysProp(); // 显示系统属性!
				} else if (e.getSource() == menuItem_4) {
					onShowConsoleFrame(); // 显示控制台
				} else if (e.getSource() == menuItem_5) {
					onHttpProxySet(); // 系统设置..
				} else if (e.getSource() == menuItem_6) {
					onExit(); // 退出系统
				}
			}
		};

		menuItem_1.addActionListener(menuListener);
		menuItem_2.addActionListener(menuListener);
		menuItem_3.addActionListener(menuListener);
		menuItem_4.addActionListener(menuListener);
		menuItem_5.addActionListener(menuListener);
		menuItem_6.addActionListener(menuListener);

		if (!"N".equals(System.getProperty("ISFRAMEHAVEMENUITEM"))) {
			menu.add(menuItem_1);
			menu.add(menuItem_2);
		}
		menu.add(menuItem_3); // 总是要加的!!
		menu.add(menuItem_4); // 总是要加的!!
		menu.add(menuItem_5);
		menu.add(menuItem_6);

		menuBar.add(menu);
		return menuBar;
	}

	private void onShowAppletSource() {
		try {
			// A static method is invoked reflectively, hence the null target; any failure is
			// printed and no window opens.
			Method method = Class.forName("cn.com.weblight.applet.WLTAppletMainPanel").getMethod("getHtmlSourceCode");
			String str_source = (String) method.invoke(null);
			showTextInFrame("查看源代码", str_source);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void onShowAppletProp() {
		try {
			Method method = Class.forName("cn.com.weblight.applet.WLTAppletMainPanel").getMethod("getAppletProp");
			String str_source = (String) method.invoke(null);
			showTextInFrame("查看WLTApplet所有参数", str_source);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Keys are sorted so the listing is stable; each line shows key=[value].
	 */
	private void onShowSysProp() {
		StringBuffer sb_text = new StringBuffer();
		Properties sysProps = System.getProperties();
		String[] str_keys = (String[]) sysProps.keySet().toArray(new String[0]);
		Arrays.sort(str_keys);
		for (int i = 0; i < str_keys.length; i++) {
			sb_text.append(str_keys[i] + "=[" + sysProps.getProperty(str_keys[i]) + "]\r\n");
		}
		showTextInFrame("查看系统属性", sb_text.toString());
	}

	private void onShowConsoleFrame() {
		try {
			// Calls a static showConsoleFrame on a class resolved at run time; failures are
			// printed only.
			Class cls = Class.forName("cn.com.jalredor.ui.sysapp.login.ClientConsoleMsgFrame");
			Method method = cls.getMethod("showConsoleFrame");
			method.invoke(null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void onHttpProxySet() {
		try {
			// The whole action is creating an instance through the no-argument constructor; any
			// failure is also shown to the user in a message dialog.
			Class.forName("cn.com.weblight.applet.HttpProxySetDialog").newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "发生异常:" + e.getClass() + ":" + e.getMessage());
		}
	}

	/**
	 * 系统退出..
	 */
	private void onExit() {
		// ISFRAMEEXITWARN unset or "Y": ask for confirmation, then release the session and exit.
		// "N": release and exit without asking. Any other value: release the session only and keep
		// the JVM running.
		String str_isexitwarn = System.getProperty("ISFRAMEEXITWARN");
		if (str_isexitwarn != null && !str_isexitwarn.equals("Y")) { // 如果配置了退出时不要加以提示..
			if (str_isexitwarn.equals("N")) { // 直接退出
				releaseSessionFromServer(); // 通知服务器端退出系统!!
				System.exit(0);
			} else { // 其它的只通知服务器端,不退出
				releaseSessionFromServer(); // 通知服务器端退出系统!!
			}
		} else {
			if (JOptionPane.showConfirmDialog(WebLightAppletContainer.this, "你真的想退出系统吗?", "提示", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return;
			}
			releaseSessionFromServer(); // 通知服务器端退出系统!!
			System.exit(0);
		}
	}

	/**
	 * 释放服务器端的session!
	 */
	private void releaseSessionFromServer() {
		try {
			// The loader class name comes from a system property here, whereas loadApplet reads
			// the LoaderAppletClass applet parameter; if the property is unset nothing is
			// released.
			String str_className = System.getProperty("LoaderAppletClass");
			if (str_className != null) {
				Method method = Class.forName(str_className).getMethod("exitSysByClientJVMRefCall");
				method.invoke(null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each call opens a new read-only frame at the screen origin; nothing keeps a reference to
	 * earlier ones.
	 */
	private void showTextInFrame(String _title, String _text) {
		JFrame frame = new JFrame(_title); 
		frame.setSize(800, 450); 
		frame.setLocation(0, 0); 
		JTextArea textArea = new JTextArea(_text);
		textArea.setFont(new Font("宋体", Font.PLAIN, 12));
		textArea.setEditable(false);
		frame.getContentPane().add(new JScrollPane(textArea));
		frame.setVisible(true);
	}

	/**
	 * Synchronized because the shared Date and SimpleDateFormat are not safe for concurrent use
	 * and download threads log at the same time.
	 */
	private synchronized String getCurrTime() {
		currDate.setTime(System.currentTimeMillis());
		return timeFormat.format(currDate);
	}

	/**
	 * The upgrade button launches explorer.exe on the server's download URL for a JRE installer
	 * and exits without waiting, since exec returns once the process starts; the exit button just
	 * ends the JVM.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == btn_download) { // 下载按钮
				Runtime.getRuntime().exec("explorer.exe \"" + getParameter("URL") + "/DownLoadFileServlet?filename=/help/webpushjre.exe&iscachefile=Y\""); // 从WebServer上下载新版本jre
				System.exit(0);
			} else if (e.getSource() == btn_exit) {
				System.exit(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 为https连接设置SSL上下文,使用默认的证书校验.
	 * 
	 * @throws Exception
	 */
	public void setSSLContext(URLConnection conn) throws Exception {
		// Null key and trust managers make the context use the JSSE defaults, so server
		// certificates are checked against the default trust store; the cast requires the
		// connection to be an HttpsURLConnection.
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, null, new SecureRandom()); // 使用默认的证书信任管理器

		((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
	}
}
