// Axis 1.4 WSDL2Java output for the WorkspaceManager service.
package vn.lansaria.fms.client.ws;

/**
 * Reply bean shared by changePassword, addAcceptedIP and replaceAcceptedIP: an integer code and an
 * optional message. Axis fills it through the no-argument constructor and the setters, following
 * the typeDesc below.
 */
public class WsWorkspaceManagerResponse  implements java.io.Serializable {
    /**
     * Declared without minOccurs 0, so the element is expected in every reply. As a plain int it
     * reads 0 until it is set.
     */
    private int responseCode;

    /**
     * Optional in the reply, so it stays null when the server leaves it out.
     */
    private java.lang.String responseMsg;

    /**
     * The bean deserializer needs this constructor: it creates an empty instance and then calls
     * the setters.
     */
    public WsWorkspaceManagerResponse() {
    }


    /**
     * Gets the responseCode value for this WsWorkspaceManagerResponse.
     * 
     * @return responseCode
     */
    public int getResponseCode() {
        return responseCode;
    }


    /**
     * Sets the responseCode value for this WsWorkspaceManagerResponse.
     * 
     * @param responseCode
     */
    public void setResponseCode(int responseCode) {
        // Called by the deserializer with the parsed xsd:int value.
        this.responseCode = responseCode;
    }


    /**
     * Gets the responseMsg value for this WsWorkspaceManagerResponse.
     * 
     * @return responseMsg
     */
    public java.lang.String getResponseMsg() {
        return responseMsg;
    }


    /**
     * Sets the responseMsg value for this WsWorkspaceManagerResponse.
     * 
     * @param responseMsg
     */
    public void setResponseMsg(java.lang.String responseMsg) {
        this.responseMsg = responseMsg;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(WsWorkspaceManagerResponse.class, true);

    static {
        // Maps each Java field to an unqualified element of the same name. Only responseMsg gets
        // minOccurs 0, and neither field is nillable.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://ws.workspace.jackrabbit.lansaria.vn/", "wsWorkspaceManagerResponse"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("responseCode");
        elemField.setXmlName(new javax.xml.namespace.QName("", "responseCode"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "int"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("responseMsg");
        elemField.setXmlName(new javax.xml.namespace.QName("", "responseMsg"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returned to Axis so its bean serializers know the XML names and types of both fields.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // mechType is not consulted; the serializer always works from this class's typeDesc, so a
        // new field also needs an entry in the static block.
        return 
          new  org.apache.axis.encoding.ser.BeanSerializer(
            _javaType, _xmlType, typeDesc);
    }

    /**
     * Get Custom Deserializer
     */
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // Mirrors getSerializer: it reads elements back into the fields through the same typeDesc.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
