/*
 * Base for parsed device replies: the static deserialize reads XML into the given class with a
 * shared Simple XML persister and rethrows any error to the caller, while toString writes the
 * object back to XML or falls back to the default Object form when serialization fails.
 */
package com.rentalio.camera.onvif.schema;

import java.io.StringReader;
import java.io.StringWriter;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public abstract class Response {
    /**
     * xml 객체 직렬화 클래스
     */
    static Serializer serializer = new Persister();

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

    public static Response deserialize(String xml, Class type) throws Exception {
        try {
            StringReader sr = new StringReader(xml);
            return (Response) serializer.read(type, sr);
        } catch (Exception e) {
            throw e;
        }
    }
}
