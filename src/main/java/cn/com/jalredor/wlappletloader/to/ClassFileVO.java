/*
 * Serializable pair of a name and its bytes; DownLoadTool uses it for whole class files under a
 * dotted class name and for plain file contents under the name as requested.
 */
package cn.com.jalredor.wlappletloader.to;

import java.io.Serializable;

/**
 * 一个文件(或类)的名称及其字节
 */
public class ClassFileVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String classFileName = null; //文件名或类名

	private byte[] byteCodes = null; //字节

	public String getClassFileName() {
		return classFileName;
	}

	public void setClassFileName(String _classFileName) {
		this.classFileName = _classFileName;
	}

	public byte[] getByteCodes() {
		return byteCodes;
	}

	public void setByteCodes(byte[] _byteCodes) {
		this.byteCodes = _byteCodes;
	}
}
