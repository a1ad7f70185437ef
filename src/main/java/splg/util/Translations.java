/*
 * Looks up UI texts by key in one language, loaded from two classpath resource files into a map
 * from language to key to text. The factories build an instance and load both files before
 * returning it. After that, translate only reads the map, falling back to the key itself or a
 * given default when the language or key is missing.
 */
package splg.util;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Translations {
    private String language;
    private Map<String, Map<String, String>> entries = new HashMap<>();

    private Translations(String language) {
        this.language = language;
    }

    public String translate(String key) {
        return translate(key, key);
    }

    public String translate(String key, String fallback) {
        // A language with no entries yields an empty map, so the result is the fallback.
        String value = entries.getOrDefault(language, new HashMap<>()).get(key);
        if (value == null) {
            return fallback;
        }
        return value;
    }

    public static Translations forLanguage(String language) {
        Translations translations = new Translations(language);
        translations.loadFile("texts.txt");
        // Loaded second, so its text wins when both files define the same key and language.
        translations.loadFile("texts-tools.txt");
        return translations;
    }

    public static Translations forCurrentLocale() {
        String language = Locale.getDefault().getLanguage();
        // Only de, fr and en are used; any other default locale language falls back to de.
        if (!language.equals("de") && !language.equals("fr") && !language.equals("en")) {
            language = "de";
        }
        return forLanguage(language);
    }

    // Lines have the form "key.language = text"
    private void loadFile(String file) {
        // A missing resource is skipped silently, leaving only what the other file supplies.
        InputStream stream = Translations.class.getResourceAsStream("/" + file);
        if (stream == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, UTF_8))) {
            String line = reader.readLine();
            while (line != null) {
                line = line.trim();
                if (!line.startsWith("#") && !line.isEmpty()) {
                    // Splits at the first =, so the text itself may contain =; a line without = is
                    // ignored.
                    int index = line.indexOf("=");
                    if (index != -1) {
                        String split0 = line.substring(0, index).trim();
                        String split1 = line.substring(index + 1).trim();
                        // The left side must contain a dot, since element [1] is read: title.en =
                        // Credit stores Credit under language en and key title, and any segment
                        // after a second dot is ignored.
                        String key = split0.split("\\.")[0];
                        String language = split0.split("\\.")[1];
                        if (!entries.containsKey(language)) {
                            entries.put(language, new HashMap<>());
                        }
                        entries.get(language).put(key, split1);
                    }
                }
                line = reader.readLine();
            }
        } catch (IOException e) {
        }
    }
}
