/*
 * Runs the applet host's main in this process through reflection while a daemon thread checks the
 * AWT frames every 100 ms, for up to 1200 rounds, about two minutes. The thread prints one PROBE
 * line for the outcome and ends the JVM itself: exit 0 after describing the main window, exit 1 on
 * the error panel, a timeout or an exception. The parent test reads these lines from the process
 * output.
 */
package cn.com.jalredor.wlappletloader.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * 测试用: 在子进程中启动applet宿主(applethost.AppletHost),并报告客户端打开的窗口:
 * 主窗口出现(且宿主窗口已关闭)时打印其标题、位置、菜单与面板后退出;出现错误面板时打印并点击"升级系统",它应退出客户端。
 */
public class HostProbe {

	public static void main(final String[] _args) throws Exception {
		Thread probe = new Thread() {
			public void run() {
				try {
					for (int i = 0; i < 1200; i++) {
						Thread.sleep(100);
						for (Frame frame : Frame.getFrames()) {
							final JButton btn = frame.isVisible() ? findButton(frame, "升级系统") : null;
							if (btn != null) {
								System.out.println("PROBE ERRORPANEL");
								// The click is queued on the event thread, where Swing components
								// belong; the probe thread then gives it 20 s to end the JVM.
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										btn.doClick();
									}
								});
								Thread.sleep(20000); //"升级系统"应退出客户端
								System.out.println("PROBE NO EXIT");
								System.exit(1);
							}
							if (frame.isVisible() && frame instanceof JFrame && ((JFrame) frame).getJMenuBar() != null && visibleFrames() == 1) {
								JFrame main = (JFrame) frame;
								// Expects the menu bar to hold a menu and the content pane's first
								// child to be a JPanel; otherwise the exception is caught below
								// and the probe exits 1.
								System.out.println("PROBE MAINFRAME title=[" + main.getTitle() + "] bounds=[" + main.getX() + "," + main.getY() + "," + main.getWidth() + "," + main.getHeight() + "] menu=["
										+ main.getJMenuBar().getMenu(0).getText() + "] panel=[" + ((JPanel) main.getContentPane().getComponent(0)).getComponentCount() + "] RemoteCallServletURL=["
										+ System.getProperty("RemoteCallServletURL") + "] WEBLIGHTCLASSLOADER=[" + System.getProperty("WEBLIGHTCLASSLOADER") + "] ClientCodeCache=["
										+ System.getProperty("ClientCodeCache") + "]");
								System.exit(0);
							}
						}
					}
					System.out.println("PROBE TIMEOUT");
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				System.exit(1);
			}
		};
		// A daemon thread never keeps the JVM alive by itself; it ends the process through
		// System.exit.
		probe.setDaemon(true);
		probe.start();
		// The host class is looked up by name, so it only has to be on the runtime classpath;
		// _args pass through unchanged.
		Class.forName("applethost.AppletHost").getMethod("main", String[].class).invoke(null, (Object) _args);
	}

	private static int visibleFrames() {
		int li_count = 0;
		for (Frame frame : Frame.getFrames()) {
			li_count += frame.isVisible() ? 1 : 0;
		}
		return li_count;
	}

	/**
	 * Depth-first search returning the first match; JButton is itself a Container, so components
	 * inside buttons are searched too.
	 */
	private static JButton findButton(Container _container, String _text) {
		for (Component comp : _container.getComponents()) {
			if (comp instanceof JButton && _text.equals(((JButton) comp).getText())) {
				return (JButton) comp;
			}
			if (comp instanceof Container) {
				JButton btn = findButton((Container) comp, _text);
				if (btn != null) {
					return btn;
				}
			}
		}
		return null;
	}
}
