/*
 * Builds stubs for the single WorkspaceManagerPort on top of the Axis client Service. The port
 * address and port name sit in mutable fields and are read each time a stub is created. Lookups go
 * by interface class or by port QName, and both routes end in a new
 * WorkspaceManagerSoapBindingStub.
 */
package vn.lansaria.fms.client.ws;

public class WorkspaceManager_ServiceLocator extends org.apache.axis.client.Service implements WorkspaceManager_Service {

    public WorkspaceManager_ServiceLocator() {
    }


    public WorkspaceManager_ServiceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    public WorkspaceManager_ServiceLocator(String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for WorkspaceManagerPort
    private String WorkspaceManagerPort_address = "http://192.168.2.245:8100/FileManagerSystem/WorkspaceManager";

    public String getWorkspaceManagerPortAddress() {
        return WorkspaceManagerPort_address;
    }

    // The WSDD service name defaults to the port name.
    private String WorkspaceManagerPortWSDDServiceName = "WorkspaceManagerPort";

    public String getWorkspaceManagerPortWSDDServiceName() {
        return WorkspaceManagerPortWSDDServiceName;
    }

    public void setWorkspaceManagerPortWSDDServiceName(String name) {
        WorkspaceManagerPortWSDDServiceName = name;
    }

    public WorkspaceManager_PortType getWorkspaceManagerPort() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            // A malformed address is reported as ServiceException before any stub is built.
            endpoint = new java.net.URL(WorkspaceManagerPort_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getWorkspaceManagerPort(endpoint);
    }

    public WorkspaceManager_PortType getWorkspaceManagerPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            // Each call creates a new stub, with this locator as its service.
            WorkspaceManagerSoapBindingStub _stub = new WorkspaceManagerSoapBindingStub(portAddress, this);
            _stub.setPortName(getWorkspaceManagerPortWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            // An AxisFault yields null instead of an exception, so callers must check the result.
            return null;
        }
    }

    public void setWorkspaceManagerPortEndpointAddress(String address) {
        WorkspaceManagerPort_address = address;
    }


    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // Any interface the port type can be assigned from gets the stub, for example
            // WorkspaceManager_PortType itself or java.rmi.Remote.
            if (vn.lansaria.fms.client.ws.WorkspaceManager_PortType.class.isAssignableFrom(serviceEndpointInterface)) {
                WorkspaceManagerSoapBindingStub _stub = new WorkspaceManagerSoapBindingStub(new java.net.URL(WorkspaceManagerPort_address), this);
                _stub.setPortName(getWorkspaceManagerPortWSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            // Every failure in the block is wrapped as ServiceException, including a malformed
            // address or a null interface.
            throw new javax.xml.rpc.ServiceException(t);
        }
        // This is reached when the interface is not a supertype of the port type.
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // Without a port name, the lookup falls back to matching by interface alone.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        // Only the local part is compared, so the QName's namespace does not matter here.
        if ("WorkspaceManagerPort".equals(inputPortName)) {
            return getWorkspaceManagerPort();
        }
        else  {
            // For another name, for example local part "Other", a stub is still found by
            // interface, and then it is relabelled with the requested QName.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        // A new QName is built on each call, but its namespace and local part never change.
        return new javax.xml.namespace.QName("http://ws.workspace.jackrabbit.lansaria.vn/", "WorkspaceManager");
    }

    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        // The set is built on first call and reused afterwards. It holds the one
        // WorkspaceManagerPort name.
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("http://ws.workspace.jackrabbit.lansaria.vn/", "WorkspaceManagerPort"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(String portName, String address) throws javax.xml.rpc.ServiceException {
        
// The name must match exactly. The new address is used only by stubs created after this call,
// since each stub takes its URL when it is built.
if ("WorkspaceManagerPort".equals(portName)) {
            setWorkspaceManagerPortEndpointAddress(address);
        }
        else 
{ // Unknown Port Name
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, String address) throws javax.xml.rpc.ServiceException {
        // The namespace is dropped, so any QName whose local part is WorkspaceManagerPort is
        // accepted.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
