/*
 * Embedded Jetty harness for tests: the constructor starts the app from the project's web.xml on a
 * free loopback port with _dir as its web root, file and jar write content into that root, and
 * send and post deliver one Java-serialized object to /SynchronizerServlet. readAll and read turn
 * a reply back into bytes and then into an object. Files are read per request, so tests can add
 * them after startup.
 */
package cn.com.jalredor.wlappletloader.bs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * 测试用: 按src/main/webapp/WEB-INF/web.xml在嵌入的Jetty中启动本Web应用,应用目录是测试自己的临时目录
 */
public class TestWebApp {

	public final File dir;

	public final String url;

	private final Server server;

	public TestWebApp(File _dir) throws Exception {
		dir = _dir;
		// Port 0 lets the system pick a free port; the real one is read back from the first
		// connector after start.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext context = new WebAppContext();
		context.setContextPath("/");
		context.setResourceBase(_dir.getPath());
		context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		// Parent-first loading takes the servlet classes from the test classpath, so static fields
		// such as the thread counters are the ones the tests read.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception {
		server.stop();
	}

	public File file(String _path, byte[] _bytes) throws Exception {
		File file = new File(dir, _path);
		// Creates missing parent folders, e.g. WEB-INF/ext3 on first use; an existing file is
		// overwritten.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(_bytes);
		out.close();
		return file;
	}

	public File jar(String _path, Map<String, byte[]> _entries) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// No manifest is written; entries go in the map's iteration order, which a TreeMap keeps
		// sorted.
		JarOutputStream jarOut = new JarOutputStream(bout);
		for (Map.Entry<String, byte[]> entry : _entries.entrySet()) {
			jarOut.putNextEntry(new ZipEntry(entry.getKey()));
			jarOut.write(entry.getValue());
		}
		jarOut.close();
		return file(_path, bout.toByteArray());
	}

	/** 像客户端一样POST一个序列化的对象,返回应答的字节 */
	public byte[] post(Object _request) throws Exception {
		return readAll(send(_request).getInputStream());
	}

	public HttpURLConnection send(Object _request) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url + "/SynchronizerServlet").openConnection();
		conn.setDoOutput(true);
		// With doOutput set, HttpURLConnection sends this as a POST carrying the serialized
		// object.
		ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream());
		out.writeObject(_request);
		out.close();
		return conn;
	}

	public static byte[] readAll(InputStream _in) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len = -1;
		while ((len = _in.read(buf)) != -1) {
			bout.write(buf, 0, len);
		}
		_in.close();
		return bout.toByteArray();
	}

	public static Object read(byte[] _bytes) throws Exception {
		// Deserializes one object for the caller to cast; an empty reply, such as a refused
		// download, makes the ObjectInputStream constructor throw EOFException.
		return new ObjectInputStream(new ByteArrayInputStream(_bytes)).readObject();
	}
}
