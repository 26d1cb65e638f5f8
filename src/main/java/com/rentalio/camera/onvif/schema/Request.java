/*
 * Base for outgoing XML messages: toString serializes the concrete subclass with a shared Simple
 * XML persister, falling back to the default Object form on failure, and each subclass supplies
 * the path it is posted to. deserialize parses XML into a new object of this instance's runtime
 * class.
 */
package com.rentalio.camera.onvif.schema;

import java.io.StringReader;
import java.io.StringWriter;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public abstract class Request {
    /**
     * xml 객체 직렬화 클래스
     */
    static Serializer serializer = new Persister();
    public abstract String getURL();

    @Override
    public String toString() {
        try {
            StringWriter sw = new StringWriter();

            serializer.write(this, sw);
            String xml = sw.toString();
            sw.close();
            return xml;
        } catch (Exception e) {
            e.printStackTrace();
            return super.toString();
        }
    }

    public Request deserialize(String xml) throws Exception {
        StringReader sr = new StringReader(xml);
        return serializer.read(this.getClass(), sr);
    }
}
