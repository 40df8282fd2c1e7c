/* Stand-in for the file service's server, for tests and local runs. */
package vn.lansaria.fms.stub;

import javax.xml.bind.annotation.XmlType;

/**
 * The answer of the WorkspaceManager operations: a status code (200 on success) and a message.
 */
@XmlType(namespace = WorkspaceManagerService.NS)
public class WsWorkspaceManagerResponse {

	private int responseCode;
	private String responseMsg;

	public WsWorkspaceManagerResponse() {
	}

	public WsWorkspaceManagerResponse(int responseCode, String responseMsg) {
		this.responseCode = responseCode;
		this.responseMsg = responseMsg;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMsg() {
		return responseMsg;
	}

	public void setResponseMsg(String responseMsg) {
		this.responseMsg = responseMsg;
	}
}
