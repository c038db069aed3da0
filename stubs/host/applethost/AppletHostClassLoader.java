/*
 * 替身(stand-in): Java插件的applet类加载器。它有两个JDK中没有的方法,WebLightAppletContainer通过反射调用:
 * addExt3Jars()把java.home/lib/ext3下的jar包加到类路径中,getAllExt3ClsSet()返回容器填写的类名集合。
 * 父加载器看不到工程的类,所以容器的getClass().getClassLoader()就是它。
 */
package applethost;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;

public class AppletHostClassLoader extends URLClassLoader {

	private HashSet hst_ext3Cls = new HashSet(); //ext3所有类名

	public AppletHostClassLoader(URL _classes) {
		super(new URL[] { _classes });
	}

	public void addExt3Jars() throws Exception {
		File[] files = new File(System.getProperty("java.home"), "lib/ext3").listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().toLowerCase().endsWith(".jar")) {
				addURL(files[i].toURI().toURL());
				System.out.println("AppletHostClassLoader: 加入类路径[" + files[i] + "]");
			}
		}
	}

	public HashSet getAllExt3ClsSet() {
		return hst_ext3Cls;
	}
}
