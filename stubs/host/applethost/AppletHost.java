/*
 * 替身(stand-in): 浏览器中运行applet的Java插件(applet宿主),这里无法获得。
 * 在自己的客户端JRE目录上运行(见stubs/make-client-jre.sh),从参数文件读取applet参数(每个都可以用-D覆盖),
 * 并像插件一样把它们复制到系统属性中;打开一个窗口(浏览器窗口),通过AppletHostClassLoader加载
 * WebLightAppletContainer,加入窗口,然后在事件线程之外调用init()与start()。
 * 用法: java -cp target/applethost applethost.AppletHost [编译后的类目录] [参数文件]
 */
package applethost;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletHost {

	public static void main(String[] _args) throws Exception {
		String str_classes = _args.length > 0 ? _args[0] : "target/classes";
		String str_paramFile = _args.length > 1 ? _args[1] : "stubs/applethost.properties";

		final Properties params = new Properties();
		Reader reader = new InputStreamReader(new FileInputStream(str_paramFile), "UTF-8");
		try {
			params.load(reader);
		}
		finally {
			reader.close();
		}
		for (String str_name : params.stringPropertyNames()) {
			String str_value = System.getProperty(str_name, params.getProperty(str_name)); //命令行的-D优先
			params.setProperty(str_name, str_value);
			System.setProperty(str_name, str_value);
		}

		AppletHostClassLoader loader = new AppletHostClassLoader(new File(str_classes).toURI().toURL());
		final JApplet applet = (JApplet) loader.loadClass("cn.com.jalredor.wlappletloader.ui.WebLightAppletContainer").newInstance();
		final URL base = new URL(params.getProperty("CALLURL") + "/");
		applet.setStub(new AppletStub() {
			// Always true here, whereas the Java plugin's stub reports active only between start()
			// and stop().
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return base;
			}

			public URL getCodeBase() {
				return base;
			}

			public String getParameter(String _name) {
				return params.getProperty(_name);
			}

			// Gives null, unlike the Java plugin, which supplies a working AppletContext.
			public AppletContext getAppletContext() {
				return null;
			}

			// Ignores resize requests, while the plugin resizes the applet.
			public void appletResize(int _width, int _height) {
			}
		});

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFrame frame = new JFrame("Applet宿主 - " + base);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); //关闭浏览器窗口即退出;被applet dispose时不退出
				frame.getContentPane().add(applet);
				frame.setSize(800, 600);
				frame.setVisible(true);
			}
		});

		applet.init(); //模态的等待框打开期间一直阻塞
		applet.start();
	}
}
