/*
 * Wraps the workspace service stub behind the same interface. The stub is created lazily through
 * WorkspaceManager_ServiceLocator, and the proxy keeps the stub's endpoint address in step with
 * the _endpoint field. Each forwarding method first retries creation if the stub is still null,
 * then passes its arguments to the stub unchanged.
 */
package vn.lansaria.fms.client.ws;

public class WorkspaceManagerProxy implements WorkspaceManager_PortType{
  /**
   * Stays null until a caller supplies an endpoint or initialization reads one back from the stub.
   */
  private String _endpoint = null;
  private WorkspaceManager_PortType workspaceManager_PortType = null;
  
  public WorkspaceManagerProxy() {
    _initWorkspaceManagerProxy();
  }
  
  public WorkspaceManagerProxy(String endpoint) {
    _endpoint = endpoint;
    _initWorkspaceManagerProxy();
  }
  
  private void _initWorkspaceManagerProxy() {
    try {
      // If locating fails, the field stays null, either from a null return or from a
      // ServiceException caught below, and each later call tries again.
      workspaceManager_PortType = (new WorkspaceManager_ServiceLocator()).getWorkspaceManagerPort();
      if (workspaceManager_PortType != null) {
        // A caller-supplied endpoint overrides the stub's address. Without one, _endpoint is
        // filled from the address property the stub reports, so getEndpoint returns it afterwards.
        if (_endpoint != null)
          ((javax.xml.rpc.Stub)workspaceManager_PortType)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
        else
          _endpoint = (String)((javax.xml.rpc.Stub)workspaceManager_PortType)._getProperty("javax.xml.rpc.service.endpoint.address");
      }
      
    }
    catch (javax.xml.rpc.ServiceException serviceException) {}
  }
  
  public String getEndpoint() {
    return _endpoint;
  }
  
  public void setEndpoint(String endpoint) {
    _endpoint = endpoint;
    // When no stub exists yet, only the field changes. The next initialization still applies it,
    // because _endpoint is then non-null.
    if (workspaceManager_PortType != null)
      ((javax.xml.rpc.Stub)workspaceManager_PortType)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
    
  }
  
  /**
   * Gives direct access to the underlying stub, creating it first if needed.
   */
  public WorkspaceManager_PortType getWorkspaceManager_PortType() {
    if (workspaceManager_PortType == null)
      _initWorkspaceManagerProxy();
    return workspaceManager_PortType;
  }
  
  public WsWorkspaceManagerResponse addAcceptedIP(String workspace, String loginId, String loginPsw, String userId, String[] acceptedIP) throws java.rmi.RemoteException, RepositoryException{
    if (workspaceManager_PortType == null)
      _initWorkspaceManagerProxy();
    return workspaceManager_PortType.addAcceptedIP(workspace, loginId, loginPsw, userId, acceptedIP);
  }
  
  public WsWorkspaceManagerResponse replaceAcceptedIP(String workspace, String loginId, String loginPsw, String userId, String[] acceptedIP) throws java.rmi.RemoteException{
    if (workspaceManager_PortType == null)
      _initWorkspaceManagerProxy();
    return workspaceManager_PortType.replaceAcceptedIP(workspace, loginId, loginPsw, userId, acceptedIP);
  }
  
  public String hello(String name) throws java.rmi.RemoteException{
    if (workspaceManager_PortType == null)
      _initWorkspaceManagerProxy();
    return workspaceManager_PortType.hello(name);
  }
  
  public WsWorkspaceManagerResponse changePassword(String workspace, String loginId, String loginPsw, String userId, String newPsw) throws java.rmi.RemoteException{
    if (workspaceManager_PortType == null)
      _initWorkspaceManagerProxy();
    return workspaceManager_PortType.changePassword(workspace, loginId, loginPsw, userId, newPsw);
  }
  
  
}
