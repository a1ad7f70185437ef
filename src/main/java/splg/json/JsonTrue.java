/*
 * Represents the JSON literal true, printed as its text.
 */
package splg.json;

public class JsonTrue extends JsonValue
{

    @Override
    public String toString()
    {
        return "true";
    }
}
