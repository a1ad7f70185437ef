/*
 * Parses the whole JSON text into a tree of JsonValue objects by recursive descent over the tokens
 * from JsonReader. It then checks the optional format and passes each object of the falls array to
 * the visitor. withFormat has to be called before readObjects for the check to apply. The whole
 * top-level object is read before the first visitor call, so a syntax error anywhere in it means
 * that no case is delivered.
 */
package splg.json;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads a document of the form {"format": "...", "falls": [ {...}, {...} ]} with the JsonReader
 * tokenizer and hands each object of the "falls" array to the visitor.
 */
public class JsonDocumentReader
{
    private JsonReader tokens;
    private String format;

    public JsonDocumentReader(Reader reader) {
        this.tokens = new JsonReader(reader);
    }

    /**
     * The document's "format" member must equal this value, or readObjects throws.
     */
    public JsonDocumentReader withFormat(String format) {
        this.format = format;
        return this;
    }

    public void readObjects(JsonVisitor visitor) throws IOException {
        JsonValue document = readValue();
        // A top-level array or scalar is rejected here, before any format check.
        if (!document.isObject()) {
            throw new IOException("JSON document is not an object");
        }
        JsonValue documentFormat = document.asObject().fields.get("format");
        // With no format set, any format member, or none at all, is accepted. With one set, a
        // missing, non-string or different member throws, so "anderes" fails against "splg-json".
        if (format != null && (documentFormat == null || !documentFormat.isString() || !format.equals(documentFormat.asString().value))) {
            throw new IOException("JSON document format is not " + format);
        }
        JsonValue falls = document.asObject().fields.get("falls");
        // A missing or non-array falls member gives no visitor calls and no error, and items that
        // are not objects are skipped silently.
        if (falls != null && falls.isArray()) {
            for (Object item : falls.asArray().items) {
                if (((JsonValue) item).isObject()) {
                    visitor.jsonObject(((JsonValue) item).asObject());
                }
            }
        }
    }

    private JsonValue readValue() throws IOException {
        String token = tokens.nextToken();
        if (token == null) {
            throw new IOException("Unexpected end of JSON document");
        }
        if (token.equals("{")) {
            JsonObject object = new JsonObject();
            token = tokens.nextToken();
            // The first token is pushed back so that readValue can read the member name. A comma
            // followed directly by } also ends the loop, so a trailing comma is accepted.
            while (!"}".equals(token)) {
                tokens.pushBack(token);
                JsonValue name = readValue();
                if (!name.isString()) {
                    throw new IOException("Expected a member name but got " + name);
                }
                tokens.expect(":");
                // A repeated member name overwrites the earlier value in the map.
                object.fields.put(name.asString().value, readValue());
                token = tokens.nextToken();
                if (",".equals(token)) {
                    token = tokens.nextToken();
                } else if (!"}".equals(token)) {
                    throw new IOException("Expected , or } but got " + token);
                }
            }
            return object;
        }
        if (token.equals("[")) {
            JsonArray array = new JsonArray();
            token = tokens.nextToken();
            while (!"]".equals(token)) {
                tokens.pushBack(token);
                array.items.add(readValue());
                token = tokens.nextToken();
                if (",".equals(token)) {
                    token = tokens.nextToken();
                } else if (!"]".equals(token)) {
                    throw new IOException("Expected , or ] but got " + token);
                }
            }
            return array;
        }
        // A token counts as a string when it has at least two characters and a quote at each end.
        // Only the two quotes are cut off; the text between them stays as the tokenizer returned
        // it.
        if (token.startsWith("\"") && token.length() > 1 && token.endsWith("\"")) {
            return new JsonString(token.substring(1, token.length() - 1));
        }
        if (token.equals("true")) {
            return new JsonTrue();
        }
        if (token.equals("false")) {
            return new JsonFalse();
        }
        if (token.equals("null")) {
            return new JsonNull();
        }
        // Any other token has to parse as a double, so 7601000000048 and 1.234e0 both become
        // JsonNumber values. Double.parseDouble also takes forms such as NaN or Infinity.
        try {
            return new JsonNumber(Double.parseDouble(token));
        } catch (NumberFormatException e) {
            throw new IOException("Unexpected JSON token " + token);
        }
    }
}
