/*
 * Represents JSON null: isNull reports true and it prints null.
 */
package splg.json;

public class JsonNull extends JsonValue
{
    @Override
    public boolean isNull()
    {
        return true;
    }
    
    public String toString()
    {
        return "null";
    }
}
