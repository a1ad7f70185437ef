package splg.json;

public class JsonString extends JsonValue
{
    /**
     * The decoded text, without the quotes.
     */
    public String value;

    public JsonString(String value) {
        this.value = value;
    }

    @Override
    public boolean isString()
    {
        return true;
    }
}
