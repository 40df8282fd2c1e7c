/*
 * JAX-RPC service contract that hands out WorkspaceManager_PortType stubs, either at the default
 * port address or at a given URL.
 */
package vn.lansaria.fms.client.ws;

public interface WorkspaceManager_Service extends javax.xml.rpc.Service {
    public String getWorkspaceManagerPortAddress();

    public WorkspaceManager_PortType getWorkspaceManagerPort() throws javax.xml.rpc.ServiceException;

    public WorkspaceManager_PortType getWorkspaceManagerPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
