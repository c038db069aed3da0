/*
 * End-to-end client test: syncTwice fills an embedded web app's ext3 and bin3 folders, builds a
 * client JRE folder holding a stale jar and an outdated file, then runs the client twice in child
 * processes through HostProbe and keeps their output. The tests check the synced files, the log
 * lines of both runs and the main window the probe reports, plus a third run with a higher server
 * version that must show the error panel. All runs share the JRE folder, so the second run starts
 * from what the first left.
 */
package cn.com.jalredor.wlappletloader.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.jalredor.wlappletloader.bs.TestWebApp;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.JPanel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 客户端: 在子进程中,在一个客户端JRE目录上,由替身applet宿主启动WebLightAppletContainer,连接嵌入Jetty中的Web应用。
 * 需要显示器(xvfb-run -a)。
 */
public class WebLightAppletContainerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static TestWebApp app;

	private static File jre;

	private static byte[] bigBytes = new byte[700001]; //超过300K,分段多线程下载

	/**
	 * Compared with the count the client logs when it caches the jar's file names.
	 */
	private static int li_appEntries = 0; //客户端应用jar包中的文件数

	private static String str_firstRun, str_secondRun;

	@BeforeClass
	public static void syncTwice() throws Exception {
		app = new TestWebApp(tmp.newFolder("webapp"));
		TreeMap<String, byte[]> entries = new TreeMap<String, byte[]>();
		// Each compiled client file goes into app.jar under its relative path, e.g.
		// cn/com/weblight/applet/WLTAppletMainPanel.class.
		addFiles(entries, new File("target/clientapp"), ""); //替身客户端应用编译后的类
		li_appEntries = entries.size();
		app.jar("WEB-INF/ext3/app.jar", entries);
		new Random(2).nextBytes(bigBytes);
		// Seed 2 makes the large file repeatable.
		app.file("WEB-INF/ext3/big.bin", bigBytes);
		app.file("WEB-INF/ext3/small.txt", "new".getBytes());
		// bin3 files are expected to land in the JRE's bin/bin3 rather than under lib.
		app.file("WEB-INF/bin3/tool.dll", "dll".getBytes());

		jre = new File(tmp.getRoot(), "jre");
		// The script must exit 0, or the class setup fails before any client run.
		assertTrue(new ProcessBuilder("sh", "stubs/make-client-jre.sh", jre.getPath()).inheritIO().start().waitFor() == 0);
		new File(jre, "lib/ext3").mkdirs();
		// stale.jar has no server counterpart, and small.txt differs in size from the server copy
		// (11 bytes against 3), so the first run must delete one and replace the other.
		Files.write(new File(jre, "lib/ext3/stale.jar").toPath(), "stale".getBytes());
		Files.write(new File(jre, "lib/ext3/small.txt").toPath(), "old content".getBytes());

		str_firstRun = runClient();
		// The second run adds CacheAllExtClsNamesAtBS=Y and is asserted to take the class names
		// from the server instead of the local jars.
		str_secondRun = runClient("-DCacheAllExtClsNamesAtBS=Y");
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		app.stop();
	}

	/**
	 * Recursive walk; listFiles has no fixed order, but the TreeMap sorts the keys, so the jar is
	 * built the same way each time.
	 */
	private static void addFiles(TreeMap<String, byte[]> _entries, File _dir, String _prefix) throws Exception {
		for (File file : _dir.listFiles()) {
			if (file.isDirectory()) {
				addFiles(_entries, file, _prefix + file.getName() + "/");
			}
			else {
				_entries.put(_prefix + file.getName(), Files.readAllBytes(file.toPath()));
			}
		}
	}

	private static String runClient(String... _options) throws Exception {
		// Uses the built JRE's own java, with the app URL as CALLURL and frame bounds
		// 30,40,640,480, which the main window test expects back.
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(jre, "bin/java").getPath(), "-Dfile.encoding=UTF-8", "-DCALLURL=" + app.url, "-DREQ_FRAME_X=30", "-DREQ_FRAME_Y=40",
				"-DREQ_FRAME_WIDTH=640", "-DREQ_FRAME_HEIGHT=480"));
		cmd.addAll(Arrays.asList(_options));
		// HostProbe is the main class; the two trailing arguments go to it, and it passes them on
		// to the applet host.
		cmd.addAll(Arrays.asList("-cp", "target/applethost" + File.pathSeparator + "target/test-classes", HostProbe.class.getName(), "target/classes", "stubs/applethost.properties"));
		ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
		// stubs/bin comes first on PATH so its commands shadow the system ones; EXPLORER_LOG names
		// the file they log to, which the upgrade test reads.
		builder.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		builder.environment().put("EXPLORER_LOG", new File(tmp.getRoot(), "explorer.log").getPath());
		Process process = builder.start();
		// Output, with stderr merged in, is read to the end before waitFor, so a full pipe cannot
		// block the child.
		String str_out = new String(TestWebApp.readAll(process.getInputStream()), "UTF-8");
		process.waitFor();
		System.out.println(str_out);
		return str_out;
	}

	@Test
	public void firstSyncDownloadsNewAndResizedFilesAndDeletesStaleOnes() throws Exception {
		assertArrayEquals(bigBytes, Files.readAllBytes(new File(jre, "lib/ext3/big.bin").toPath()));
		// The 700001-byte file is split across threads, and the log must report three of them.
		assertTrue(str_firstRun, str_firstRun.contains("使用线程数[3]"));
		assertArrayEquals("new".getBytes(), Files.readAllBytes(new File(jre, "lib/ext3/small.txt").toPath()));
		assertFalse(new File(jre, "lib/ext3/stale.jar").exists());
		assertArrayEquals("dll".getBytes(), Files.readAllBytes(new File(jre, "bin/bin3/tool.dll").toPath()));
	}

	@Test
	public void secondSyncDownloadsNothing() {
		assertTrue(str_secondRun, str_secondRun.contains("处理ext3目录文件结束,共下载了[0]个文件"));
		assertTrue(str_secondRun, str_secondRun.contains("处理bin3目录文件结束,共下载了[0]个文件"));
	}

	@Test
	public void classNamesAreCachedFromTheLocalJarsOrFromTheServer() {
		assertTrue(str_firstRun, str_firstRun.contains("缓存记录Ext3所有文件名结束,共发现[" + li_appEntries + "]个文件"));
		assertTrue(str_secondRun, str_secondRun.contains("获取Ext3Jar所有Class名称并缓存结束,共发现[" + li_appEntries + "]个文件"));
	}

	@Test
	public void mainFrameOpensWithTheApplicationLoadedFromTheSyncedJar() {
		String str_line = str_firstRun.substring(str_firstRun.indexOf("PROBE MAINFRAME"));
		// Only the prefix is fixed, leaving the ClientCodeCache value open.
		assertTrue(str_line, str_line.startsWith("PROBE MAINFRAME title=[Applet Loader - http://localhost:8080/login] bounds=[30,40,640,480] menu=[系统菜单] panel=[2] RemoteCallServletURL=["
				+ app.url + "/RemoteCallServlet] WEBLIGHTCLASSLOADER=[WEBLIGHTCLASSLOADER] ClientCodeCache=["));
	}

	@Test
	public void splashClosesWhenTheLoadEndsBeforeItIsShown() throws Exception {
		// The action ends the load at once and validate is held 500 ms so the load finishes before
		// the window shows; the thread must end within 10 s, meaning the constructor returned
		// instead of waiting forever.
		Thread thread = new Thread() {
			public void run() {
				new LoadSplashWindow(new JPanel(), null, new AbstractAction() {
					public void actionPerformed(ActionEvent e) { //加载立即结束
					}
				}) {
					public void validate() { //显示之前停一下,让加载先结束
						super.validate();
						try {
							Thread.sleep(500);
						}
						catch (InterruptedException ex) {
						}
					}
				};
			}
		};
		thread.start();
		thread.join(10000);
		assertFalse("等待框没有关闭", thread.isAlive());
	}

	@Test
	public void newerServerVersionShowsTheErrorPanelAndUpgradeRunsExplorer() throws Exception {
		// A separate run with SERVERCLIENTVERSION=99 must stop before any ext3 work, and clicking
		// upgrade must make the helper on PATH log the installer download address.
		String str_out = runClient("-DSERVERCLIENTVERSION=99");
		assertTrue(str_out, str_out.contains("PROBE ERRORPANEL"));
		assertFalse(str_out, str_out.contains("开始比较与下载ext3包"));
		String str_log = new String(Files.readAllBytes(new File(tmp.getRoot(), "explorer.log").toPath()), "UTF-8");
		assertTrue(str_log, str_log.contains("http://localhost:8080/DownLoadFileServlet?filename=/help/webpushjre.exe&iscachefile=Y"));
	}
}
