/*
 * Represents the JSON literal false, printed as its text.
 */
package splg.json;

public class JsonFalse extends JsonValue
{
    @Override
    public String toString()
    {
        return "false";
    }
}
