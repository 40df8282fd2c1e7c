// Axis 1.4 WSDL2Java output for the WorkspaceManager service.
package vn.lansaria.fms.client.ws;

/**
 * Fault the server raises for a failed repository operation, carrying one optional text. The
 * stub's addAcceptedIP throws it when Axis has rebuilt the fault detail into this class.
 */
public class RepositoryException  extends org.apache.axis.AxisFault  implements java.io.Serializable {
    /**
     * Bound to the XML element named message, not message1, by the field description in the static
     * block below.
     */
    private java.lang.String message1;

    public RepositoryException() {
    }


    /**
     * Gets the message1 value for this RepositoryException.
     * 
     * @return message1
     */
    public java.lang.String getMessage1() {
        return message1;
    }


    /**
     * Sets the message1 value for this RepositoryException.
     * 
     * @param message1
     */
    public void setMessage1(java.lang.String message1) {
        this.message1 = message1;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(RepositoryException.class, true);

    static {
        // Describes the bean to Axis: the element is unqualified, of type xsd:string, may be
        // absent (minOccurs 0) and is not nillable. A fault sent without it leaves message1 null.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://ws.workspace.jackrabbit.lansaria.vn/", "RepositoryException"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("message1");
        elemField.setXmlName(new javax.xml.namespace.QName("", "message"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // mechType is ignored, and the field layout always comes from typeDesc, so a new field
        // needs an entry in the static block as well.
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
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }


    /**
     * Writes the exception data to the faultDetails
     */
    public void writeDetails(javax.xml.namespace.QName qname, org.apache.axis.encoding.SerializationContext context) throws java.io.IOException {
        // Writes this object itself as the fault detail under the given name, through the
        // serializer registered for its type.
        context.serialize(qname, null, this);
    }
}
