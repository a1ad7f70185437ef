/*
 * Callback interface whose one method receives a JsonObject.
 */
package splg.json;

public interface JsonVisitor
{
    public void jsonObject(JsonObject jo);
    
}
