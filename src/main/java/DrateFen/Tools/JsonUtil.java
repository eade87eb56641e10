/*
 * Wraps one static Jackson ObjectMapper that every method shares. readValue(String) and
 * convertValue switch FAIL_ON_UNKNOWN_PROPERTIES off on that shared mapper. The setting stays off
 * for every later call, including readFrom and readValue(JsonNode), which never set it themselves.
 * So how those two treat unknown properties depends on whether one of the configuring methods has
 * already run.
 */
package DrateFen.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class JsonUtil {

    private static final ObjectMapper om = new ObjectMapper();

    /**
     * Returns the shared mapper itself, so any configuration a caller changes here affects every
     * method of this class.
     */
    public static ObjectMapper getObjectMapper(){
        return om;
    }

    public static <T> T readValue(JsonNode jsonNode, Class<T> valueType) throws JsonParseException, JsonMappingException, IOException{
		// A null node or a null type gives null instead of an exception.
		if(jsonNode==null || valueType==null) return null;
		// traverse reads tokens straight from the tree, so the node is bound without being written
		// out as text first.
		JsonParser jp = jsonNode.traverse();
        return om.readValue(jp, valueType);
    }
    public static <T> T readValue(String json, Class<T> valueType) throws IOException{
        om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false); // FAIL_ON_UNKNOWN_PROPERTIES is used, since in most cases, value from api might contains some key which not existing in T.
		return om.readValue(json, valueType);
    }
    public static void writeTo(Object value, OutputStream out) throws JsonGenerationException, JsonMappingException, IOException{
		om.writeValue(out, value);
    }
    public static <T> T readFrom(Class<T> valueType, InputStream is) throws JsonParseException, JsonMappingException, IOException{
		// Uses whatever FAIL_ON_UNKNOWN_PROPERTIES setting the mapper has at the time of the call.
		return om.readValue(is,valueType);
    }
    public static String writeValueAsString(Object value) throws JsonGenerationException, JsonMappingException, IOException{
		return om.writeValueAsString(value);
    }

    public static <T> T convertValue(Object fromValue, Class<T> toValueType) throws IllegalArgumentException{
    	om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false); // FAIL_ON_UNKNOWN_PROPERTIES is used, since in most cases, value from api might contains some key which not existing in T.
    	return om.convertValue(fromValue, toValueType);
    }
}
