package splg.data.falldaten.parse;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import splg.batchgrouper.FallListener;
import splg.data.falldaten.Falldaten;

public class XmlFallReader {

    /**
     * Read falls from an XML document.
     *
     * <p>Each {@code <fall>} element is followed by {@code <diagnose>} and
     * {@code <behandlung>} elements; a {@code <behandlung>} may be followed by
     * {@code <operateur>} elements.
     *
     * <p>Attribute mapping (attribute name → Falldaten field):
     * <ul>
     *   <li>{@code burnr} → burnr</li>
     *   <li>{@code plz} → plz</li>
     *   <li>{@code wohnkanton} → wohnkanton</li>
     *   <li>{@code falltyp} → statistikfall, behandlungsart, tarifsystem
     *       (combined format {@code X:Y:Z})</li>
     *   <li>{@code fallid} → fallid</li>
     *   <li>{@code agey} → agey</li>
     *   <li>{@code aged} → aged</li>
     *   <li>{@code ssw} → ssw</li>
     *   <li>{@code ggw} → ggw</li>
     *   <li>{@code dmb} → dmb</li>
     *   <li>{@code ave} → ave</li>
     *   <li>{@code weg} → weg</li>
     *   <li>{@code pccl} → pccl</li>
     *   <li>{@code sn} → sn</li>
     *   <li>{@code skz} → skz</li>
     *   <li>{@code drg} → drg</li>
     *   <li>{@code cw} → cw</li>
     *   <li>{@code mdc} → mdc</li>
     *   <li>{@code ea} → ea</li>
     *   <li>{@code ad} → ad</li>
     *   <li>{@code ana} → ana</li>
     *   <li>{@code ed} → ed</li>
     *   <li>{@code mk} → mk</li>
     *   <li>{@code ei} → ei</li>
     *   <li>{@code freiwilligkeit} → freiwilligkeit</li>
     *   <li>{@code gew} → gew</li>
     *   <li>{@code zusatz} → zusatz</li>
     * </ul>
     *
     * <p>Diagnose element attributes: {@code rang}, {@code code}, {@code zusatz},
     * {@code seitigkeit}
     *
     * <p>Behandlung element attributes: {@code rang}, {@code code}, {@code ambext},
     * {@code beginn}, {@code seitigkeit}; operateur element attributes:
     * {@code gln}, {@code rolle}
     */
    public static void readXmlFalls(Reader r,
                                    FallListener listener)
                throws IOException,
                       ParserConfigurationException,
                       SAXException {

        javax.xml.parsers.SAXParserFactory spf =
            javax.xml.parsers.SAXParserFactory.newInstance();
        // Namespace awareness is needed because the handler matches on localName, which a parser
        // that is not namespace-aware may leave empty.
        spf.setNamespaceAware(true);
        // Do not resolve external entities or DTDs
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Feature names are parser-specific. setFeature throws if the underlying parser does not
        // recognise one, and that fails the whole read before any fall is parsed.
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        javax.xml.parsers.SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();

        // One-element holder shared with the handler, which puts a new fall into it at each fall
        // start.
        Falldaten[] currentFall = new Falldaten[1];

        xr.setContentHandler(new FallXmlHandler(currentFall, listener));

        xr.parse(new InputSource(r));
    }

    /**
     * Treats an absent attribute (null) and an empty one the same way.
     */
    static String valueOrDefault(String value,
                                  String def) {

        return (value == null || value.isEmpty()) ? def : value;
    }
}
