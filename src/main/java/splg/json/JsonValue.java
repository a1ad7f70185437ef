/*
 * Base of the JSON value types: the is-checks default to false and subclasses override them, while
 * the as-methods cast this value.
 */
package splg.json;

public abstract class JsonValue
{
    public boolean isNull()
    {
        return false;
    }
    
    public boolean isObject()
    {
        return false;
    }
    
    public boolean isArray()
    {
        return false;
    }
    
    public boolean isString()
    {
        return false;
    }
    
    /**
     * A ClassCastException is thrown unless this is a JsonString, so check isString first.
     */
    public JsonString asString()
    {
        return (JsonString)this;
    }
    
    public JsonArray asArray()
    {
        return (JsonArray)this;
    }
    
    public JsonObject asObject()
    {
        return (JsonObject)this;
    }
}
