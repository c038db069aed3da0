/*
 * Serializable reply that DownLoadTool fills and Java-serializes: compare and class-name requests
 * set userMap, downloads set fileVOs, and readFileTime is set on every reply just before sending;
 * fields left unset stay null.
 */
package cn.com.jalredor.wlappletloader.to;

import java.io.Serializable;
import java.util.HashMap;

/**
 * SynchronizerServlet返回给客户端的数据
 */
public class ResponseVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private HashMap userMap = null; //文件名及其大小,或类名清单

	private ClassFileVO[] fileVOs = null; //下载的文件

	private long readFileTime = 0; //服务器端读取数据的耗时(毫秒)

	public HashMap getUserMap() {
		return userMap;
	}

	public void setUserMap(HashMap _userMap) {
		this.userMap = _userMap;
	}

	public ClassFileVO[] getFileVOs() {
		return fileVOs;
	}

	public void setFileVOs(ClassFileVO[] _fileVOs) {
		this.fileVOs = _fileVOs;
	}

	public long getReadFileTime() {
		return readFileTime;
	}

	public void setReadFileTime(long _readFileTime) {
		this.readFileTime = _readFileTime;
	}
}
