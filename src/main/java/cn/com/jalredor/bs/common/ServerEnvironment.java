/*
 * Records the web application's real filesystem path under the key SERVERREALPATH when the servlet
 * context starts, in one static Properties that getProperty reads from anywhere; before startup
 * the lookup gives null.
 */
package cn.com.jalredor.bs.common;

import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 服务器端环境变量,Web应用启动时记下SERVERREALPATH(应用的真实路径)
 */
public class ServerEnvironment implements ServletContextListener {

	private static Properties props = new Properties();

	public static String getProperty(String _key) {
		return props.getProperty(_key);
	}

	public void contextInitialized(ServletContextEvent _event) {
		props.setProperty("SERVERREALPATH", _event.getServletContext().getRealPath("/"));
	}

	public void contextDestroyed(ServletContextEvent _event) {
	}
}
