/*
 * Remote interface of the workspace operations: adding or replacing accepted IPs, changing a
 * password, and a hello call.
 */
package vn.lansaria.fms.client.ws;

public interface WorkspaceManager_PortType extends java.rmi.Remote {
    /**
     * Only addAcceptedIP declares RepositoryException as well as RemoteException, so its callers
     * must handle both.
     */
    public WsWorkspaceManagerResponse addAcceptedIP(String workspace, String loginId, String loginPsw, String userId, String[] acceptedIP) throws java.rmi.RemoteException, RepositoryException;
    public WsWorkspaceManagerResponse replaceAcceptedIP(String workspace, String loginId, String loginPsw, String userId, String[] acceptedIP) throws java.rmi.RemoteException;
    public String hello(String name) throws java.rmi.RemoteException;
    public WsWorkspaceManagerResponse changePassword(String workspace, String loginId, String loginPsw, String userId, String newPsw) throws java.rmi.RemoteException;
}
