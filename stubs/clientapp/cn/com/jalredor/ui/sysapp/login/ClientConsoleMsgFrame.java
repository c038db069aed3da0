/*
 * 替身(stand-in): 客户端应用程序的控制台窗口,显示应用加载以来客户端打印到System.out的内容。
 */
package cn.com.jalredor.ui.sysapp.login;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ClientConsoleMsgFrame {

	private static ByteArrayOutputStream consoleBytes = null; //记录下的控制台输出

	public static synchronized void captureConsole() {
		if (consoleBytes != null) {
			return;
		}
		consoleBytes = new ByteArrayOutputStream();
		final PrintStream oldOut = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int _b) {
				oldOut.write(_b);
				synchronized (consoleBytes) {
					consoleBytes.write(_b);
				}
			}

			public void write(byte[] _bytes, int _off, int _len) {
				oldOut.write(_bytes, _off, _len);
				synchronized (consoleBytes) {
					consoleBytes.write(_bytes, _off, _len);
				}
			}
		}, true));
	}

	public static void showConsoleFrame() {
		String str_text = "";
		if (consoleBytes != null) {
			synchronized (consoleBytes) {
				str_text = consoleBytes.toString();
			}
		}
		JFrame frame = new JFrame("控制台");
		frame.setSize(800, 450);
		frame.getContentPane().add(new JScrollPane(new JTextArea(str_text)));
		frame.setVisible(true);
	}
}
