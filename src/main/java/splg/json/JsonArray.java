/*
 * Holds a JSON array as a raw list of items and prints them between brackets, separated by a comma
 * and a space.
 */
package splg.json;

import java.util.ArrayList;
import java.util.List;

public class JsonArray extends JsonValue
{
    public List items = new ArrayList();
    
    @Override
    public boolean isArray()
    {
        return true;
    }
    
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (!items.isEmpty()) {
            // All but the last item get a trailing ", ", so [1, 2] has no dangling separator; an
            // empty list prints [].
            for (int idx = 0; idx < items.size() - 1; idx++) {
                sb.append(items.get(idx)).append(", ");
            }
            sb.append(items.get(items.size() - 1));
        }
        sb.append("]");
        return sb.toString();
    }    
}
