/*
 * Static helpers over one shared Jackson 1.x ObjectMapper that convert between JSON text, streams,
 * tree nodes and Java objects. Each method catches its exception, prints the stack trace and
 * returns null (writeTo just returns), so callers must treat null as failure. convertValue turns
 * off FAIL_ON_UNKNOWN_PROPERTIES on the shared mapper, and that setting then applies to every
 * later call of every method.
 */
package com.alrorel.serialinterface.websocket.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * jackson的工具类
 */
@SuppressWarnings({"SameParameterValue", "unused"})
public class JsonUtils {
    private static final ObjectMapper om = new ObjectMapper();

    public static <T> T readValue(JsonNode jsonNode, Class<T> cls) {
        // A null node or class returns null before any parsing.
        if (jsonNode == null || cls == null) {
            return null;
        }
        // traverse gives a parser over the existing tree, so the mapper binds it without first
        // writing it back to text.
        JsonParser jp = jsonNode.traverse();
        try {
            return om.readValue(jp, cls);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return null;
    }

    public static <T> T readValue(String json, Class<T> cls) {
        try {
            return om.readValue(json, cls);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return null;
    }

    public static void writeTo(Object value, OutputStream out) {
        try {
            om.writeValue(out, value);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static <T> T readFrom(Class<T> cls, InputStream is) {
        T t = null;
        try {
            t = om.readValue(is, cls);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return t;
    }

    public static String writeValueAsString(Object value) {
        String s = null;
        try {
            s = om.writeValueAsString(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return s;
    }

    public static <T> T convertValue(Object fromValue, Class<T> toValueType) {
        om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            // convertValue reports a type mismatch as IllegalArgumentException rather than
            // IOException, so that is what is caught here.
            return om.convertValue(fromValue, toValueType);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

}
