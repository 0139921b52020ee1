/*
 * Stand-in for Apache Pig's ObjectSerializer (org.apache.pig:pig): the served jar has serialize and
 * deserialize but not the byte-array pair the app calls. Plain Java serialization; the string form
 * is Base64 so that SharedPreferences can hold it.
 */
package org.apache.pig.impl.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

public class ObjectSerializer {

    public static String serialize(Serializable obj) throws IOException {
        return Base64.getEncoder().encodeToString(serializeBA(obj));
    }

    public static Object deserialize(String str) throws IOException {
        return deserializeBA(Base64.getDecoder().decode(str));
    }

    public static byte[] serializeBA(Serializable obj) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(obj);
        out.close();
        return bytes.toByteArray();
    }

    public static Object deserializeBA(byte[] data) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
