/*
 * Handles each servlet call by reading the whole request body, deserializing it into a RequestVO
 * through a class-name filter, and passing it to one DownLoadTool operation chosen by its request
 * type, which writes the reply to the response. A null or "download_package" type downloads a
 * package from WEB-INF under the server's real path. The other types list jar class names, or
 * compare or download "ext3"/"bin3" files. Static counters record current, peak and total calls;
 * each call increments them on entry and decrements the current count in finally. Anything thrown
 * before or during dispatch becomes a 400 error response.
 */
package cn.com.jalredor.wlappletloader.bs;

import cn.com.jalredor.bs.common.ServerEnvironment;
import cn.com.jalredor.wlappletloader.to.RequestVO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.zip.Inflater;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

public class SynchronizerServlet extends HttpServlet {

	private static final long serialVersionUID = -9048920957188137553L;

	/**
	 * These static counters are shared by every instance and changed only through addThreadCount
	 * and delThreadCount.
	 */
	public static long THREADCOUNT = 0; //并发线程数

	public static long MAXTHREADCOUNT = 0; //最高并发线程数

	public static long TOTALTHREADCOUNT = 0; //总线程数

	public SynchronizerServlet() {

	}

	public void service(ServletRequest _request, ServletResponse _response) throws ServletException, IOException {

		// Counted before anything can throw, so the finally block always has a matching decrement.
		this.addThreadCount();
		try {
			InputStream request_in = _request.getInputStream(); //从客户端传过来的输入流

			byte[] inBytes = this.getByteFromInputStream(request_in); //将输入流转化成Byte[]数组

			// A failed read or a rejected class makes deserialize return null, so the getConnTime
			// call below throws and the catch sends 400.
			RequestVO par_vo = (RequestVO) this.deserialize(inBytes);

			int li_connTime = par_vo.getConnTime(); //握手耗时

			// Size is whole kilobytes by integer division, e.g. a 3000-byte body gives 3000/1024 =
			// "2K".
			String str_in_desc = "握手耗时" + li_connTime + ",Bytes=" + (inBytes.length / 1024) + "K";

			String str_reqtype = par_vo.getRequestType(); //请求类型//如果为空则认为是下载Class包

			// Only this comparison ignores case; the other type names must match exactly.
			if (str_reqtype == null || str_reqtype.equalsIgnoreCase("download_package")) {
				this.downPackage(par_vo, str_in_desc, _request, _response);
			}
			else if (str_reqtype.equals("getExt3JarClsNames")) { //获得扩展Jar包文件中所有的类名
				this.getExt3JarClsNames(par_vo, str_in_desc, _request, _response);
			}
			else if (str_reqtype.equals("compare_ext3")) { //比较文本文件
				this.compareExt3(par_vo, "ext3", str_in_desc, _request, _response);
			}
			else if (str_reqtype.equals("download_ext3")) { //下载文本文件
				this.downloadExt3(par_vo, "ext3", str_in_desc, _request, _response);
			}
			else if (str_reqtype.equals("compare_bin3")) { //比较字节码文件
				this.compareExt3(par_vo, "bin3", str_in_desc, _request, _response);
			}
			else if (str_reqtype.equals("download_bin3")) { //下载字节码
				this.downloadExt3(par_vo, "bin3", str_in_desc, _request, _response);
			}
			else {
				throw new Exception("未知的请求类型...");
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			((HttpServletResponse) _response).sendError(HttpServletResponse.SC_BAD_REQUEST); //不能处理的请求,回错误而不是空的成功应答
		}
		finally {
			this.delThreadCount();
		}
	}

	/**
	 * 增加线程计数
	 *
	 */
	public synchronized void addThreadCount() {
		THREADCOUNT++;
		TOTALTHREADCOUNT++;

		// Peak is updated inside the same synchronized call as the increment.
		if (THREADCOUNT > MAXTHREADCOUNT) {
			MAXTHREADCOUNT = THREADCOUNT; //最高并发数
		}
	}

	/**
	 * 减少线程计数
	 *
	 */
	public synchronized void delThreadCount() {
		THREADCOUNT--;
	}

	/**
	 * 下载某一个包 参数完全使用统一的参数
	 * @param par_vo
	 * @param _response
	 */
	private void downPackage(RequestVO par_vo, String str_in_desc, ServletRequest _request, ServletResponse _response) throws ServletException, IOException {
		try {
			String str_clientip1 = par_vo.getClientIP(); //客户端IP

			String className = par_vo.getClassname(); //类名

			String packageName = par_vo.getPackagename(); //包名

			String str_clientip2 = _request.getRemoteAddr(); //获得IP地址

			// The base path is the SERVERREALPATH property with "/WEB-INF/" appended.
			String str_downloadPath = ServerEnvironment.getProperty("SERVERREALPATH") + "/WEB-INF/"; //文件路径
			//下载文件
			DownLoadTool tool = new DownLoadTool(str_downloadPath);
			tool.downPackageAndOutPutToclient(_response, str_in_desc, className, packageName, str_clientip1, str_clientip2);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 获得扩展三层中所有jar包下的所有类名
	 * @param par_vo
	 * @param str_in_desc
	 * @param _request
	 * @param _response
	 */
	private void getExt3JarClsNames(RequestVO par_vo, String str_in_desc, ServletRequest _request, ServletResponse _response) {
		try {
			String str_clientip1 = par_vo.getClientIP(); //客户端IP

			String str_clientip2 = _request.getRemoteAddr(); //获得IP地址

			//获取类名
			DownLoadTool tool = new DownLoadTool();
			tool.getExt3JarClsNames(_response, str_in_desc, str_clientip1, str_clientip2);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 比较文件是否不同
	 * @param par_vo
	 * @param _type
	 * @param str_in_desc
	 * @param _request
	 * @param _response
	 */
	private void compareExt3(RequestVO par_vo, String _type, String str_in_desc, ServletRequest _request, ServletResponse _response) {
		try {
			String str_clientip1 = par_vo.getClientIP(); //客户端IP

			String str_clientip2 = _request.getRemoteAddr(); //获得IP地址

			//比较文件
			DownLoadTool tool = new DownLoadTool();
			tool.compareExt3JarFiles(_response, _type, str_in_desc, str_clientip1, str_clientip2);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void downloadExt3(RequestVO par_vo, String _type, String str_in_desc, ServletRequest _request, ServletResponse _response) {
		try {
			String str_clientip1 = par_vo.getClientIP(); //客户端IP

			String str_clientip2 = _request.getRemoteAddr(); //获得IP地址

			String str_fileName = par_vo.getClassname(); //文件名

			// The start and end positions are passed unchanged to DownLoadTool.downloadExt3.
			long ll_start_pos = par_vo.getStartPos(); //开始位置

			long ll_end_pos = par_vo.getEndPos(); //结束位置

			//下载文件
			DownLoadTool tool = new DownLoadTool();
			tool.downloadExt3(_response, _type, str_in_desc, str_clientip1, str_clientip2, str_fileName, ll_start_pos, ll_end_pos);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 读 将输入流中的数据转换成byte[]数组
	 * 
	 * @param _inputstream
	 * @return
	 */
	private byte[] getByteFromInputStream(InputStream _inputstream) {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();

			byte[] buf = new byte[5012];
			int len = -1;
			// Reads in chunks until read returns -1 at end of stream.
			while ((len = _inputstream.read(buf)) != -1)//读入数据  
			{
				baos.write(buf, 0, len);
			}
			return baos.toByteArray();//转换成Byte流  
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// On a read failure service gets null, and deserialization then fails.
			return null;
		}
		finally {
			try {
				_inputstream.close();
				baos.close();
			}
			catch (Exception exx) {
				exx.printStackTrace();
			}
		}
	}

	private Object deserialize(byte[] _bytes) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new ByteArrayInputStream(_bytes)) {
				// Called for every class descriptor in the stream, including classes of nested
				// fields, so each one must pass isAcceptedClassName.
				protected Class<?> resolveClass(ObjectStreamClass _desc) throws IOException, ClassNotFoundException {
					if (!isAcceptedClassName(_desc.getName())) {
						throw new InvalidClassException(_desc.getName(), "不允许反序列化的类");
					}
					return super.resolveClass(_desc);
				}

				// Proxy classes are refused outright.
				protected Class<?> resolveProxyClass(String[] _interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("不允许反序列化代理类");
				}
			};

			Object obj = in.readObject();

			in.close();
			return obj;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// Any failure, including a refused class, yields null rather than an exception.
			return null;
		}finally{
			try{
				in.close();
			}catch(Exception e){
				
			}
		}
	}

	/**
	 * 判断请求对象中出现的类是否允许反序列化
	 * @param _name
	 * @return
	 */
	private static boolean isAcceptedClassName(String _name) {
		String str_name = _name;
		boolean isArray = false;
		// Strips array markers, e.g. "[[Ljava.lang.String;" becomes "Ljava.lang.String;" and then
		// "java.lang.String" below.
		while (str_name.startsWith("[")) {
			str_name = str_name.substring(1);
			isArray = true;
		}
		if (isArray) {
			if (str_name.startsWith("L") && str_name.endsWith(";")) {
				str_name = str_name.substring(1, str_name.length() - 1);
			}
			else {
				// A primitive array such as "[I" leaves the single letter "I", so it is accepted.
				return str_name.length() == 1; //基本类型数组
			}
		}
		String str_voName = RequestVO.class.getName();
		if (str_name.equals(str_voName)) {
			return true;
		}
		int li_pos = str_name.lastIndexOf('.');
		// A class with no package gets "", which matches none of the allowed packages.
		String str_pkg = li_pos < 0 ? "" : str_name.substring(0, li_pos);
		String str_voPkg = str_voName.substring(0, str_voName.lastIndexOf('.'));
		// Package names must match exactly, so subpackages such as java.util.concurrent are
		// refused.
		return str_pkg.equals(str_voPkg) || str_pkg.equals("java.lang") || str_pkg.equals("java.util") || str_pkg.equals("java.math");
	}
	
	public byte[] decompressBytes(byte[] _initbyte){		
		Inflater decompressor = new Inflater();
		decompressor.setInput(_initbyte);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(_initbyte.length);
		// Caps the loop, e.g. 2048 input bytes allow 2048*1000/1024 = 2000 cycles of at most 1024
		// bytes each; an empty input gives 0, so the loop breaks at once and returns an empty
		// array.
		int li_maxCycleCount = (_initbyte.length*1000)/1024; //最大循环次数,防止死循环
		byte[] buf = new byte[1024];
		int li_cyclecount = 0;
		// inflate returns 0 when more input or a dictionary is needed, so without the cap this
		// loop could spin; on the cap or an exception the bytes inflated so far are returned.
		while (!decompressor.finished()) {
			li_cyclecount++;
			if(li_cyclecount>li_maxCycleCount){
				break;
			}
			try {
				int count = decompressor.inflate(buf);
				bos.write(buf, 0, count);
			}catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		decompressor.end(); //释放解压器占用的本地内存
		
		try {
			bos.close();
		}
		catch (IOException e) {
		}
		
		return bos.toByteArray();		
	}

}
