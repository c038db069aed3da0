/*
 * 替身(stand-in): 客户端应用程序的主面板类,真正的在服务器的ext3 jar包中下发,不在本工程中。
 * 只有WebLightAppletContainer调用的成员:loadApplet把applet的参数显示在面板中,
 * getHtmlSourceCode、getAppletProp返回该applet的标签与参数,exitSysByClientJVMRefCall只打印会话已释放。
 */
package cn.com.weblight.applet;

import cn.com.jalredor.ui.sysapp.login.ClientConsoleMsgFrame;

import java.awt.BorderLayout;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class WLTAppletMainPanel {

	private static final String[] PARAM_NAMES = { "CALLURL", "URL", "SERVER_HOST_NAME", "SERVER_PORT", "APP_CONTEXT", "LAST_STARTTIME", "LoaderAppletClass" };

	private static JApplet applet = null;

	public WLTAppletMainPanel() {
		ClientConsoleMsgFrame.captureConsole(); //从应用加载开始记录控制台输出
	}

	public void loadApplet(JApplet _applet, JPanel _panel) {
		applet = _applet;
		_panel.setLayout(new BorderLayout());
		_panel.add(new JLabel("客户端应用(替身)已加载,applet参数如下:"), BorderLayout.NORTH);
		_panel.add(new JScrollPane(new JTextArea(getAppletProp())), BorderLayout.CENTER);
		System.out.println("WLTAppletMainPanel.loadApplet: 主面板已加载,CALLURL=[" + _applet.getParameter("CALLURL") + "]");
	}

	public static String getHtmlSourceCode() {
		StringBuffer sb = new StringBuffer("<applet code=\"" + applet.getClass().getName() + "\" width=\"100%\" height=\"100%\">\r\n");
		for (int i = 0; i < PARAM_NAMES.length; i++) {
			sb.append("\t<param name=\"" + PARAM_NAMES[i] + "\" value=\"" + applet.getParameter(PARAM_NAMES[i]) + "\">\r\n");
		}
		return sb.append("</applet>").toString();
	}

	public static String getAppletProp() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < PARAM_NAMES.length; i++) {
			sb.append(PARAM_NAMES[i] + "=" + applet.getParameter(PARAM_NAMES[i]) + "\r\n");
		}
		return sb.toString();
	}

	public static void exitSysByClientJVMRefCall() {
		System.out.println("WLTAppletMainPanel.exitSysByClientJVMRefCall: 会话已释放(替身,不通知服务器)");
	}
}
