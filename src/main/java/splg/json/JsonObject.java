package splg.json;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonObject extends JsonValue
{
    /**
     * Members in document order; a repeated name keeps its last value.
     */
    public Map<String, JsonValue> fields = new LinkedHashMap<>();
    
    @Override
    public boolean isObject()
    {
        return true;
    }
}
