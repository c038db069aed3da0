/*
 * Serializable request a client posts to SynchronizerServlet: requestType selects the action and
 * the other fields carry its arguments, left at null or zero when unset.
 */
package cn.com.jalredor.wlappletloader.to;

import java.io.Serializable;

/**
 * 客户端调用SynchronizerServlet的请求参数
 */
public class RequestVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String requestType = null; //请求类型,为空则认为是下载Class包

	private String clientIP = null; //客户端IP

	private String classname = null; //类名或文件名

	private String packagename = null; //包名

	private int connTime = 0; //握手耗时

	/**
	 * In the tests both positions left at 0 ask for the whole file, while 100 and 199 ask for the
	 * 100 bytes at offsets 100 through 199, both ends included, as DownLoadTool reads them.
	 */
	private long startPos = 0; //开始位置

	private long endPos = 0; //结束位置

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String _requestType) {
		this.requestType = _requestType;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String _clientIP) {
		this.clientIP = _clientIP;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String _classname) {
		this.classname = _classname;
	}

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String _packagename) {
		this.packagename = _packagename;
	}

	public int getConnTime() {
		return connTime;
	}

	public void setConnTime(int _connTime) {
		this.connTime = _connTime;
	}

	public long getStartPos() {
		return startPos;
	}

	public void setStartPos(long _startPos) {
		this.startPos = _startPos;
	}

	public long getEndPos() {
		return endPos;
	}

	public void setEndPos(long _endPos) {
		this.endPos = _endPos;
	}
}
