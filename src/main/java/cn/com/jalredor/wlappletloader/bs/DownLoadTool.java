/*
 * Serves files from a WEB-INF root to clients. Each public method reads files, jar entries or byte
 * ranges, packs them into a ResponseVO and passes it to outPutToClient, which Java-serializes it,
 * optionally deflates it, writes it to the servlet response and logs one line. All reading happens
 * before that call, so a missing file or failed read throws before any reply body is written. The
 * root is fixed per instance, and the no-argument constructor takes it from ServerEnvironment, so
 * the context listener must have run first.
 */
package cn.com.jalredor.wlappletloader.bs;

import cn.com.jalredor.bs.common.ServerEnvironment;
import cn.com.jalredor.wlappletloader.to.ClassFileVO;
import cn.com.jalredor.wlappletloader.to.ResponseVO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.Deflater;

import javax.servlet.ServletResponse;

/**
 * 为SynchronizerServlet读取WEB-INF下的文件,并把一个ResponseVO输出给客户端
 */
public class DownLoadTool {

	private String str_rootPath = null; //WEB-INF路径,以"/"结尾

	public DownLoadTool() {
		// A real path of /srv/app gives /srv/app/WEB-INF/; if SERVERREALPATH is still unset,
		// getProperty gives null and the path starts with "null".
		this(ServerEnvironment.getProperty("SERVERREALPATH") + "/WEB-INF/");
	}

	public DownLoadTool(String _rootPath) {
		this.str_rootPath = _rootPath;
	}

	/**
	 * 比较文件: 返回WEB-INF/ext3或WEB-INF/bin3下所有文件名及其大小
	 */
	public void compareExt3JarFiles(ServletResponse _response, String _type, String _in_desc, String _clientip1, String _clientip2) throws Exception {
		// Start time; outPutToClient subtracts it before serializing, so readFileTime covers only
		// the reading work.
		long ll_1 = System.currentTimeMillis();
		HashMap map_files = new HashMap();
		// _type names a subfolder of the root, as ext3 or bin3; a missing folder gives an empty
		// array, so the reply holds an empty map rather than an error.
		File[] files = listFiles(new File(str_rootPath + _type));
		for (int i = 0; i < files.length; i++) {
			// Keys are bare file names and values are Long sizes, e.g. data.bin -> 1000;
			// subfolders never appear because listFiles keeps only files.
			map_files.put(files[i].getName(), Long.valueOf(files[i].length()));
		}
		ResponseVO returnVO = new ResponseVO();
		returnVO.setUserMap(map_files);
		outPutToClient(_response, returnVO, ll_1, false, "比较" + _type + "文件清单,共[" + files.length + "]个文件", _in_desc, _clientip1, _clientip2);
	}

	/**
	 * 下载文件: 开始与结束位置都为0时下载整个文件,否则下载[开始位置,结束位置]之间的字节
	 */
	public void downloadExt3(ServletResponse _response, String _type, String _in_desc, String _clientip1, String _clientip2, String _fileName, long _startPos, long _endPos) throws Exception {
		long ll_1 = System.currentTimeMillis();
		String str_realFileName = _fileName.substring(_fileName.lastIndexOf("/") + 1); //只取文件名,不允许访问目录之外
		// Only the last path segment is used, so "../secret.txt" becomes secret.txt inside the
		// type folder; when no such file exists this throws FileNotFoundException and nothing is
		// written.
		RandomAccessFile file = new RandomAccessFile(str_rootPath + _type + "/" + str_realFileName, "r");
		byte[] bytes = null;
		try {
			long ll_start = _startPos;
			long ll_end = _endPos;
			// Both positions zero mean the whole file: a 1000-byte file gives ll_end 999 and a
			// 1000-byte array, and an empty file gives -1 and an empty array. Any other pair is
			// inclusive, so 100..199 reads 100 bytes.
			if (_startPos == 0 && _endPos == 0) { //整个文件
				ll_end = file.length() - 1;
			}
			bytes = new byte[(int) (ll_end - ll_start + 1)];
			file.seek(ll_start);
			// readFully throws EOFException when the range runs past the end of the file; the
			// finally block still closes it.
			file.readFully(bytes);
		}
		finally {
			file.close();
		}

		ClassFileVO fileVO = new ClassFileVO();
		// The name is echoed as the client sent it, path included, not the trimmed name used for
		// reading.
		fileVO.setClassFileName(_fileName);
		fileVO.setByteCodes(bytes);
		ResponseVO returnVO = new ResponseVO();
		returnVO.setFileVOs(new ClassFileVO[] { fileVO });
		// The log shows the requested positions, so a whole-file download logs [0-0] followed by
		// the real size.
		outPutToClient(_response, returnVO, ll_1, false, "下载" + _type + "文件[" + str_realFileName + "],位置[" + _startPos + "-" + _endPos + "],大小[" + bytes.length + "]", _in_desc, _clientip1, _clientip2);
	}

	/**
	 * 取得WEB-INF/ext3下所有jar包中的所有文件名('/'换成'.'),压缩后返回
	 */
	public void getExt3JarClsNames(ServletResponse _response, String _in_desc, String _clientip1, String _clientip2) throws Exception {
		long ll_1 = System.currentTimeMillis();
		HashSet hst_names = new HashSet();
		// Always reads ext3, unlike the compare and download methods, which take the folder as
		// _type.
		File[] files = listFiles(new File(str_rootPath + "ext3"));
		for (int i = 0; i < files.length; i++) {
			if (!files[i].getName().toLowerCase().endsWith(".jar")) {
				continue;
			}
			try (FileInputStream fileIn = new FileInputStream(files[i]); JarInputStream jarIn = new JarInputStream(fileIn)) { //不是jar包时也关闭文件
				JarEntry entry = null;
				while ((entry = jarIn.getNextJarEntry()) != null) {
					if (!entry.isDirectory()) {
						// Every non-directory entry is kept, not only classes: p/q/B.txt becomes
						// p.q.B.txt, and a name present in several jars is kept once.
						hst_names.add(entry.getName().replace('/', '.'));
					}
				}
			}
		}
		HashMap map_names = new HashMap();
		// Stored under the key FileNames as a String[]; its order follows the HashSet and is
		// unspecified.
		map_names.put("FileNames", hst_names.toArray(new String[0]));
		ResponseVO returnVO = new ResponseVO();
		returnVO.setUserMap(map_names);
		// The only reply sent deflated, so the client must inflate it before deserializing.
		outPutToClient(_response, returnVO, ll_1, true, "取得ext3所有类名,共[" + hst_names.size() + "]个", _in_desc, _clientip1, _clientip2);
	}

	/**
	 * 下载一个包中的所有类,先找WEB-INF/classes,再找WEB-INF/lib下的jar包
	 */
	public void downPackageAndOutPutToclient(ServletResponse _response, String _in_desc, String _className, String _packageName, String _clientip1, String _clientip2) throws Exception {
		long ll_1 = System.currentTimeMillis();
		// Package p.q becomes p/q, used both as a folder under classes and as an entry prefix
		// inside the jars.
		String str_pkgPath = _packageName.replace('.', '/');
		LinkedHashMap map_classes = new LinkedHashMap(); //类名->ClassFileVO

		File[] classFiles = listFiles(new File(str_rootPath + "classes/" + str_pkgPath));
		for (int i = 0; i < classFiles.length; i++) {
			String str_name = classFiles[i].getName();
			if (str_name.endsWith(".class")) {
				FileInputStream in = new FileInputStream(classFiles[i]);
				try {
					// Strips the six-character .class suffix: C.class in package p gives p.C.
					addClassFile(map_classes, _packageName + "." + str_name.substring(0, str_name.length() - 6), in);
				}
				finally {
					in.close();
				}
			}
		}

		// lib jars are read after classes, so addClassFile keeps the classes copy of a class found
		// in both; among jars the first one listed wins, and File.listFiles gives no order
		// guarantee.
		File[] jars = listFiles(new File(str_rootPath + "lib"));
		for (int i = 0; i < jars.length; i++) {
			if (!jars[i].getName().toLowerCase().endsWith(".jar")) {
				continue;
			}
			try (FileInputStream fileIn = new FileInputStream(jars[i]); JarInputStream jarIn = new JarInputStream(fileIn)) { //不是jar包时也关闭文件
				JarEntry entry = null;
				while ((entry = jarIn.getNextJarEntry()) != null) {
					String str_entry = entry.getName();
					// For package p (path length 1): p/E.class has its last slash at 1 and starts
					// with p/, so it is kept; p/sub/F.class (slash at 5) and q/X.class (wrong
					// prefix) are dropped.
					if (str_entry.endsWith(".class") && str_entry.lastIndexOf('/') == str_pkgPath.length() && str_entry.startsWith(str_pkgPath + "/")) { //只要该包下的类,不要子包
						// jarIn is positioned at this entry, so addClassFile reads only its bytes
						// and must not close the stream.
						addClassFile(map_classes, str_entry.substring(0, str_entry.length() - 6).replace('/', '.'), jarIn);
					}
				}
			}
		}

		ResponseVO returnVO = new ResponseVO();
		// With no class found, fileVOs stays null, which is what a client gets for an unknown
		// package.
		if (!map_classes.isEmpty()) {
			returnVO.setFileVOs((ClassFileVO[]) map_classes.values().toArray(new ClassFileVO[0]));
		}
		outPutToClient(_response, returnVO, ll_1, false, "下载类[" + _className + "]所在的包[" + _packageName + "],共[" + map_classes.size() + "]个类", _in_desc, _clientip1, _clientip2);
	}

	/**
	 * Reads _in to its end into a new ClassFileVO keyed by class name, unless that name is already
	 * present; for a JarInputStream the end is the end of the current entry. It never closes _in,
	 * which stays with the caller.
	 */
	private void addClassFile(HashMap _map, String _className, InputStream _in) throws Exception {
		if (_map.containsKey(_className)) { //WEB-INF/classes优先
			return;
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[5012];
		int len = -1;
		while ((len = _in.read(buf)) != -1) {
			bout.write(buf, 0, len);
		}
		ClassFileVO fileVO = new ClassFileVO();
		fileVO.setClassFileName(_className);
		fileVO.setByteCodes(bout.toByteArray());
		_map.put(_className, fileVO);
	}

	/**
	 * 目录下的所有文件(不含子目录),目录不存在则没有文件
	 */
	private File[] listFiles(File _dir) {
		File[] files = _dir.listFiles(File::isFile);
		return files == null ? new File[0] : files;
	}

	/**
	 * 把ResponseVO序列化(需要时压缩)后输出给客户端,并打印日志
	 */
	private void outPutToClient(ServletResponse _response, ResponseVO _returnVO, long _beginTime, boolean _isZip, String _action, String _in_desc, String _clientip1, String _clientip2) throws Exception {
		_returnVO.setReadFileTime(System.currentTimeMillis() - _beginTime);

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Closing flushes the object stream's buffer into bout; reading bout before that could
		// give a truncated object.
		ObjectOutputStream objOut = new ObjectOutputStream(bout);
		objOut.writeObject(_returnVO);
		objOut.close();
		byte[] bytes = bout.toByteArray();
		if (_isZip) {
			bytes = compressBytes(bytes);
		}

		// The same content type goes out whether or not the bytes are deflated, so the client must
		// know from the request type which form it gets.
		_response.setContentType("application/x-compress");
		// The whole reply is built in memory first, so the length is exact.
		_response.setContentLength(bytes.length);
		OutputStream out = _response.getOutputStream();
		out.write(bytes);
		out.flush();

		String str_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.SIMPLIFIED_CHINESE).format(new Date());
		System.out.println("[" + str_time + "]" + _action + ",客户端IP[" + _clientip1 + "/" + _clientip2 + "]," + _in_desc + ",服务器端处理[" + _returnVO.getReadFileTime() + "]毫秒,返回[" + bytes.length + "]字节");
	}

	/**
	 * Deflates in the default zlib format: finish marks the input complete, deflate runs in
	 * 1024-byte steps until finished, and end frees the native memory; the output buffer's
	 * starting size is only its initial capacity.
	 */
	private byte[] compressBytes(byte[] _bytes) {
		Deflater compressor = new Deflater();
		compressor.setInput(_bytes);
		compressor.finish();
		ByteArrayOutputStream bos = new ByteArrayOutputStream(_bytes.length);
		byte[] buf = new byte[1024];
		while (!compressor.finished()) {
			int count = compressor.deflate(buf);
			bos.write(buf, 0, count);
		}
		compressor.end();
		return bos.toByteArray();
	}
}
