/*
 * Holds two integer limits, a session count and a per-folder file count, as plain mutable
 * properties without any validation.
 */
package vn.lansaria.fms.client;

public class JCRConfigSystem {
	private int maxSession;
	private int maxFileInFolder;

	public int getMaxSession() {
		return maxSession;
	}

	public void setMaxSession(int maxSession) {
		this.maxSession = maxSession;
	}

	public int getMaxFileInFolder() {
		return maxFileInFolder;
	}

	public void setMaxFileInFolder(int maxFileInFolder) {
		this.maxFileInFolder = maxFileInFolder;
	}

}
