/*
 * Parses the first four characters of a prefixed code as an int, so "0042XY" gives 42.
 */
package splg.definition.properties;

public class CodePrefixParser {

    public static int parseCode(String prefixedCode) {
        String prefix = prefixedCode.substring(0, 4);
        return Integer.parseInt(prefix);
    }


}
