/*
 * 替身(stand-in): 客户端应用程序的HTTP代理设置对话框,构造时即显示,设置http.proxyHost与http.proxyPort。
 */
package cn.com.weblight.applet;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class HttpProxySetDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public HttpProxySetDialog() {
		setTitle("系统设置");
		final JTextField text_host = new JTextField(System.getProperty("http.proxyHost", ""), 20);
		final JTextField text_port = new JTextField(System.getProperty("http.proxyPort", ""), 6);
		JButton btn_ok = new JButton("确定");
		btn_ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.setProperty("http.proxyHost", text_host.getText().trim());
				System.setProperty("http.proxyPort", text_port.getText().trim());
				System.out.println("HttpProxySetDialog: http.proxyHost=[" + text_host.getText().trim() + "],http.proxyPort=[" + text_port.getText().trim() + "]");
				dispose();
			}
		});
		getContentPane().setLayout(new GridLayout(3, 2));
		getContentPane().add(new JLabel("HTTP代理主机"));
		getContentPane().add(text_host);
		getContentPane().add(new JLabel("HTTP代理端口"));
		getContentPane().add(text_port);
		getContentPane().add(new JLabel());
		getContentPane().add(btn_ok);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
