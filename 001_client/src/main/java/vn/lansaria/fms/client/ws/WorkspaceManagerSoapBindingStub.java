// Axis 1.4 WSDL2Java output for the WorkspaceManager service.
package vn.lansaria.fms.client.ws;

/**
 * Client for the four WorkspaceManager SOAP operations. Each public method checks for an endpoint,
 * gets a prepared Call from createCall and points it at its entry in _operations. It then sends
 * the arguments in their declared order over SOAP 1.1 and casts the reply. The bean type mappings
 * that the constructor collects are registered with the service only on the first call.
 */
public class WorkspaceManagerSoapBindingStub extends org.apache.axis.client.Stub implements vn.lansaria.fms.client.ws.WorkspaceManager_PortType {
    /**
     * createCall reads these four vectors in parallel by index. Entry i of each gives one Java
     * class, its XML name, its serializer factory and its deserializer factory, so an entry must
     * be appended to all four at once.
     */
    private java.util.Vector cachedSerClasses = new java.util.Vector();
    private java.util.Vector cachedSerQNames = new java.util.Vector();
    private java.util.Vector cachedSerFactories = new java.util.Vector();
    private java.util.Vector cachedDeserFactories = new java.util.Vector();

    /**
     * Shared by every stub instance and filled once in the static block. Methods address it by
     * index (0 changePassword, 1 hello, 2 addAcceptedIP, 3 replaceAcceptedIP), so reordering the
     * entries would bind methods to the wrong operation.
     */
    static org.apache.axis.description.OperationDesc [] _operations;

    static {
        // Sized for exactly the four operations below; adding one needs a larger array and a new
        // index.
        _operations = new org.apache.axis.description.OperationDesc[4];
        _initOperationDesc1();
    }

    private static void _initOperationDesc1(){
        org.apache.axis.description.OperationDesc oper;
        org.apache.axis.description.ParameterDesc param;
        oper = new org.apache.axis.description.OperationDesc();
        oper.setName("changePassword");
        // Every parameter is an unqualified xsd:string element marked omittable, so a null
        // argument may be left out of the request.
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "workspace"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        param.setOmittable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "loginId"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        param.setOmittable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "loginPsw"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        param.setOmittable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "userId"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        param.setOmittable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "newPsw"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        param.setOmittable(true);
        oper.addParameter(param);
        // The reply is a wsWorkspaceManagerResponse bean inside an element named return. It
        // becomes a WsWorkspaceManagerResponse through the mapping the constructor registers.
        oper.setReturnType(new javax.xml.namespace.QName("http://ws.workspace.jackrabbit.lansaria.vn/", "wsWorkspaceManagerResponse"));
        oper.setReturnClass(vn.lansaria.fms.client.ws.WsWorkspaceManagerResponse.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "return"));
        // Wrapped literal style: the body holds one element named after the operation, and its
        // children are the parameters in the order they were added above. That is also the order
        // of the Object array each method passes to invoke.
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[0] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        oper.setName("hello");
        // hello takes one string and returns a plain xsd:string instead of the response bean.
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "name"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        param.setOmittable(true);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        oper.setReturnClass(java.lang.String.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "return"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[1] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        oper.setName("addAcceptedIP");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "workspace"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        param.setOmittable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "loginId"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        param.setOmittable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "loginPsw"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        param.setOmittable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "userId"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        param.setOmittable(true);
        oper.addParameter(param);
        // The Java type is String[] while the XML type is xsd:string, so each array item is sent
        // as its own acceptedIP element.
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "acceptedIP"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String[].class, false, false);
        param.setOmittable(true);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://ws.workspace.jackrabbit.lansaria.vn/", "wsWorkspaceManagerResponse"));
        oper.setReturnClass(vn.lansaria.fms.client.ws.WsWorkspaceManagerResponse.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "return"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        // Maps the server's RepositoryException fault to the Java class of that name, so Axis can
        // rebuild the fault detail as that object. addAcceptedIP depends on this when it unwraps
        // AxisFault.detail.
        oper.addFault(new org.apache.axis.description.FaultDesc(
                      new javax.xml.namespace.QName("http://ws.workspace.jackrabbit.lansaria.vn/", "RepositoryException"),
                      "vn.lansaria.fms.client.ws.RepositoryException",
                      new javax.xml.namespace.QName("http://ws.workspace.jackrabbit.lansaria.vn/", "RepositoryException"), 
                      true
                     ));
        _operations[2] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        oper.setName("replaceAcceptedIP");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "workspace"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        param.setOmittable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "loginId"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        param.setOmittable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "loginPsw"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        param.setOmittable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "userId"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        param.setOmittable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "acceptedIP"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String[].class, false, false);
        param.setOmittable(true);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://ws.workspace.jackrabbit.lansaria.vn/", "wsWorkspaceManagerResponse"));
        oper.setReturnClass(vn.lansaria.fms.client.ws.WsWorkspaceManagerResponse.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "return"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        // replaceAcceptedIP has the same parameters and reply as addAcceptedIP but no fault
        // description. A server RepositoryException therefore reaches its caller only as a plain
        // AxisFault.
        _operations[3] = oper;

    }

    /**
     * Stores the endpoint in cachedEndpoint, which every operation checks before it builds a call.
     * The one-argument constructor leaves it unset.
     */
    public WorkspaceManagerSoapBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
         this(service);
         super.cachedEndpoint = endpointURL;
    }

    public WorkspaceManagerSoapBindingStub(javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        // When no service is given, a new Axis Service is created, so the stub still has a type
        // mapping registry to register into.
        if (service == null) {
            super.service = new org.apache.axis.client.Service();
        } else {
            super.service = service;
        }
        ((org.apache.axis.client.Service)super.service).setTypeMappingVersion("1.2");
            java.lang.Class cls;
            javax.xml.namespace.QName qName;
            javax.xml.namespace.QName qName2;
            java.lang.Class beansf = org.apache.axis.encoding.ser.BeanSerializerFactory.class;
            java.lang.Class beandf = org.apache.axis.encoding.ser.BeanDeserializerFactory.class;
            java.lang.Class enumsf = org.apache.axis.encoding.ser.EnumSerializerFactory.class;
            java.lang.Class enumdf = org.apache.axis.encoding.ser.EnumDeserializerFactory.class;
            java.lang.Class arraysf = org.apache.axis.encoding.ser.ArraySerializerFactory.class;
            java.lang.Class arraydf = org.apache.axis.encoding.ser.ArrayDeserializerFactory.class;
            java.lang.Class simplesf = org.apache.axis.encoding.ser.SimpleSerializerFactory.class;
            java.lang.Class simpledf = org.apache.axis.encoding.ser.SimpleDeserializerFactory.class;
            java.lang.Class simplelistsf = org.apache.axis.encoding.ser.SimpleListSerializerFactory.class;
            java.lang.Class simplelistdf = org.apache.axis.encoding.ser.SimpleListDeserializerFactory.class;
            // Both types are mapped as beans, so the Axis bean factories build their serializers
            // from each class's typeDesc. Each mapping adds one item to every one of the four
            // vectors, which keeps the indexes aligned.
            qName = new javax.xml.namespace.QName("http://ws.workspace.jackrabbit.lansaria.vn/", "RepositoryException");
            cachedSerQNames.add(qName);
            cls = vn.lansaria.fms.client.ws.RepositoryException.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://ws.workspace.jackrabbit.lansaria.vn/", "wsWorkspaceManagerResponse");
            cachedSerQNames.add(qName);
            cls = vn.lansaria.fms.client.ws.WsWorkspaceManagerResponse.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

    }

    /**
     * Builds a new Call for each invocation and copies onto it whatever the caller set on the
     * stub: session keeping, user name, password, endpoint, timeout, port name and every cached
     * property. Values left null or unset are skipped, so the Call keeps its own defaults. Any
     * failure, even a runtime one, is returned to the caller as an AxisFault.
     */
    protected org.apache.axis.client.Call createCall() throws java.rmi.RemoteException {
        try {
            org.apache.axis.client.Call _call = super._createCall();
            // Session keeping is passed on only if the caller set it explicitly on the stub.
            if (super.maintainSessionSet) {
                _call.setMaintainSession(super.maintainSession);
            }
            if (super.cachedUsername != null) {
                _call.setUsername(super.cachedUsername);
            }
            if (super.cachedPassword != null) {
                _call.setPassword(super.cachedPassword);
            }
            if (super.cachedEndpoint != null) {
                _call.setTargetEndpointAddress(super.cachedEndpoint);
            }
            if (super.cachedTimeout != null) {
                _call.setTimeout(super.cachedTimeout);
            }
            if (super.cachedPortName != null) {
                _call.setPortName(super.cachedPortName);
            }
            // Properties are copied on every call, so a property set on the stub after earlier
            // calls still reaches later ones.
            java.util.Enumeration keys = super.cachedProperties.keys();
            while (keys.hasMoreElements()) {
                java.lang.String key = (java.lang.String) keys.nextElement();
                _call.setProperty(key, super.cachedProperties.get(key));
            }
            // All the type mapping information is registered
            // when the first call is made.
            // The type mapping information is actually registered in
            // the TypeMappingRegistry of the service, which
            // is the reason why registration is only needed for the first call.
            synchronized (this) {
                // The first-call test and the registration both run under the stub's lock, so if
                // several first calls run at once, only one thread registers the mappings.
                if (firstCall()) {
                    // must set encoding style before registering serializers
                    _call.setEncodingStyle(null);
                    // Walks the parallel vectors by a shared index. The constructor stores factory
                    // classes, so for the two mappings here the Class branch is the one taken.
                    for (int i = 0; i < cachedSerFactories.size(); ++i) {
                        java.lang.Class cls = (java.lang.Class) cachedSerClasses.get(i);
                        javax.xml.namespace.QName qName =
                                (javax.xml.namespace.QName) cachedSerQNames.get(i);
                        java.lang.Object x = cachedSerFactories.get(i);
                        if (x instanceof Class) {
                            java.lang.Class sf = (java.lang.Class)
                                 cachedSerFactories.get(i);
                            java.lang.Class df = (java.lang.Class)
                                 cachedDeserFactories.get(i);
                            _call.registerTypeMapping(cls, qName, sf, df, false);
                        }
                        else if (x instanceof javax.xml.rpc.encoding.SerializerFactory) {
                            org.apache.axis.encoding.SerializerFactory sf = (org.apache.axis.encoding.SerializerFactory)
                                 cachedSerFactories.get(i);
                            org.apache.axis.encoding.DeserializerFactory df = (org.apache.axis.encoding.DeserializerFactory)
                                 cachedDeserFactories.get(i);
                            _call.registerTypeMapping(cls, qName, sf, df, false);
                        }
                    }
                }
            }
            return _call;
        }
        catch (java.lang.Throwable _t) {
            // Wrapping keeps the original error attached as the cause, while giving callers the
            // RemoteException type they already handle.
            throw new org.apache.axis.AxisFault("Failure trying to get the Call object", _t);
        }
    }

    /**
     * Sends workspace, loginId, loginPsw, userId and newPsw by position. The array order below
     * must match the parameter order in _operations[0].
     */
    public vn.lansaria.fms.client.ws.WsWorkspaceManagerResponse changePassword(java.lang.String workspace, java.lang.String loginId, java.lang.String loginPsw, java.lang.String userId, java.lang.String newPsw) throws java.rmi.RemoteException {
        // Without an endpoint nothing is sent: NoEndPointException is thrown before any Call is
        // built.
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[0]);
        // A SOAPAction header is sent, but its value is empty.
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setEncodingStyle(null);
        // No xsi:type attributes and no multi-ref hrefs are written, so every value goes inline,
        // as literal use expects.
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        // The wrapper element is qualified with the service namespace, while the parameter
        // elements inside it stay unqualified.
        _call.setOperationName(new javax.xml.namespace.QName("http://ws.workspace.jackrabbit.lansaria.vn/", "changePassword"));

        // Adds any SOAP headers and attachments the caller placed on the stub before the request
        // is sent.
        setRequestHeaders(_call);
        setAttachments(_call);
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {workspace, loginId, loginPsw, userId, newPsw});

        // invoke can return a RemoteException as its result instead of throwing it, so it is
        // thrown here.
        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            // Response attachments are kept on the stub, where the caller can read them after the
            // call returns.
            extractAttachments(_call);
            try {
                return (vn.lansaria.fms.client.ws.WsWorkspaceManagerResponse) _resp;
            } catch (java.lang.Exception _exception) {
                // Reached only when the direct cast fails. JavaUtils.convert then tries to turn
                // the deserialized value into the response bean.
                return (vn.lansaria.fms.client.ws.WsWorkspaceManagerResponse) org.apache.axis.utils.JavaUtils.convert(_resp, vn.lansaria.fms.client.ws.WsWorkspaceManagerResponse.class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  // changePassword declares no fault types, so any AxisFault is passed on unchanged.
  throw axisFaultException;
}
    }

    /**
     * Sends one name and returns the server's string, with the same call setup as the other
     * operations.
     */
    public java.lang.String hello(java.lang.String name) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[1]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setEncodingStyle(null);
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://ws.workspace.jackrabbit.lansaria.vn/", "hello"));

        setRequestHeaders(_call);
        setAttachments(_call);
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {name});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                // A null reply casts cleanly and is returned as null.
                return (java.lang.String) _resp;
            } catch (java.lang.Exception _exception) {
                return (java.lang.String) org.apache.axis.utils.JavaUtils.convert(_resp, java.lang.String.class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Like changePassword but with a String[] of addresses in place of the new password. It is the
     * only operation whose faults can come back as RepositoryException.
     */
    public vn.lansaria.fms.client.ws.WsWorkspaceManagerResponse addAcceptedIP(java.lang.String workspace, java.lang.String loginId, java.lang.String loginPsw, java.lang.String userId, java.lang.String[] acceptedIP) throws java.rmi.RemoteException, vn.lansaria.fms.client.ws.RepositoryException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[2]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setEncodingStyle(null);
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://ws.workspace.jackrabbit.lansaria.vn/", "addAcceptedIP"));

        setRequestHeaders(_call);
        setAttachments(_call);
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {workspace, loginId, loginPsw, userId, acceptedIP});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                return (vn.lansaria.fms.client.ws.WsWorkspaceManagerResponse) _resp;
            } catch (java.lang.Exception _exception) {
                return (vn.lansaria.fms.client.ws.WsWorkspaceManagerResponse) org.apache.axis.utils.JavaUtils.convert(_resp, vn.lansaria.fms.client.ws.WsWorkspaceManagerResponse.class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
    // When Axis has rebuilt the fault detail into an exception object, using the description in
    // _operations[2], that object is thrown in place of the wrapping AxisFault. If there is no
    // detail, or the detail is of another type, the AxisFault itself is thrown.
    if (axisFaultException.detail != null) {
        if (axisFaultException.detail instanceof java.rmi.RemoteException) {
              throw (java.rmi.RemoteException) axisFaultException.detail;
         }
        if (axisFaultException.detail instanceof vn.lansaria.fms.client.ws.RepositoryException) {
              throw (vn.lansaria.fms.client.ws.RepositoryException) axisFaultException.detail;
         }
   }
  throw axisFaultException;
}
    }

    /**
     * Takes the same arguments as addAcceptedIP, but with no fault description any server fault
     * reaches the caller as the AxisFault itself.
     */
    public vn.lansaria.fms.client.ws.WsWorkspaceManagerResponse replaceAcceptedIP(java.lang.String workspace, java.lang.String loginId, java.lang.String loginPsw, java.lang.String userId, java.lang.String[] acceptedIP) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[3]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setEncodingStyle(null);
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://ws.workspace.jackrabbit.lansaria.vn/", "replaceAcceptedIP"));

        setRequestHeaders(_call);
        setAttachments(_call);
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {workspace, loginId, loginPsw, userId, acceptedIP});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                return (vn.lansaria.fms.client.ws.WsWorkspaceManagerResponse) _resp;
            } catch (java.lang.Exception _exception) {
                return (vn.lansaria.fms.client.ws.WsWorkspaceManagerResponse) org.apache.axis.utils.JavaUtils.convert(_resp, vn.lansaria.fms.client.ws.WsWorkspaceManagerResponse.class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

}
