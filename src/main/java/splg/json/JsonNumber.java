package splg.json;

public class JsonNumber extends JsonValue
{
    public double value;

    public JsonNumber(double value) {
        this.value = value;
    }

    public String toString()
    {
        // Whole values within the long range print without a fraction. For example, 3.0 prints
        // as 3 and 2.5 as 2.5.
        if (value == Math.floor(value) && Math.abs(value) < Long.MAX_VALUE) {
            // this is a whole number
            return Long.toString((long)value);
        }
        return Double.toString(value);
    }
}
