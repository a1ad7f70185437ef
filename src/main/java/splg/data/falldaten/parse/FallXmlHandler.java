/*
 * Turns SAX events from an XML document into Falldaten objects and hands each finished fall to a
 * FallListener. A fall start element creates a new Falldaten in slot 0 of the shared one-element
 * array and fills it from attributes. Diagnose and behandlung elements that follow are appended to
 * its lists, and operateur elements annotate the most recently added behandlung. When the fall
 * closes, both lists are sorted by rang and the fall goes to the listener. Elements are matched by
 * local name, which needs the namespace-aware parser that XmlFallReader sets up.
 */
package splg.data.falldaten.parse;

import java.util.Collections;
import java.util.Comparator;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import splg.batchgrouper.FallListener;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;

/** SAX handler that accumulates SAX events into Falldaten objects. */
final class FallXmlHandler extends DefaultHandler {

    /**
     * Slot 0 holds the fall being built; it is replaced at each fall start and not cleared after
     * delivery.
     */
    final Falldaten[] falls;
    final FallListener listener;

    FallXmlHandler(Falldaten[] falls,
                           FallListener listener) {

        this.falls = falls;
        this.listener = listener;
    }

    @Override
    public void startElement(String namespaceURI,
                              String localName,
                              String qName,
                              Attributes attrs) {

        // Any other element name matches no branch and is ignored.
        if(localName.equals("fall")) {
            // Child elements always read falls[0], so they must come after a fall start and only
            // ever reach the newest fall.
            falls[0] = new Falldaten();
            // Root-level fall attributes
            falls[0].burnr =
                    XmlFallReader.valueOrDefault(attrs.getValue("burnr"), "");
            // Missing and empty attributes both become "" through valueOrDefault, so absent and
            // blank values cannot be told apart afterwards.
            falls[0].plz =
                    XmlFallReader.valueOrDefault(attrs.getValue("plz"), "");
            falls[0].wohnkanton =
                    XmlFallReader.valueOrDefault(attrs.getValue("wohnkanton"), "");

            // Parse combined falltyp into components
            String falltyp = attrs.getValue("falltyp");
            // An absent falltyp or "-" leaves the three parts untouched. An empty attribute is not
            // skipped: it splits into one empty part, giving three empty strings. With limit -1,
            // "1:2" gives "1", "2" and "".
            if(falltyp != null && !falltyp.equals("-")) {
                String[] ft = falltyp.split(":", -1);
                falls[0].statistikfall = ft.length > 0 ? ft[0] : "";
                falls[0].behandlungsart = ft.length > 1 ? ft[1] : "";
                falls[0].tarifsystem = ft.length > 2 ? ft[2] : "";
            }

            falls[0].fallid =
                    XmlFallReader.valueOrDefault(attrs.getValue("fallid"), "");
            falls[0].agey = XmlFallReader.valueOrDefault(attrs.getValue("agey"), "");
            falls[0].aged = XmlFallReader.valueOrDefault(attrs.getValue("aged"), "");

            falls[0].ssw = XmlFallReader.valueOrDefault(attrs.getValue("ssw"), "");
            falls[0].ggw = XmlFallReader.valueOrDefault(attrs.getValue("ggw"), "");
            falls[0].dmb = XmlFallReader.valueOrDefault(attrs.getValue("dmb"), "");

            falls[0].ave = XmlFallReader.valueOrDefault(attrs.getValue("ave"), "");
            falls[0].weg = XmlFallReader.valueOrDefault(attrs.getValue("weg"), "");
            falls[0].pccl =
                    XmlFallReader.valueOrDefault(attrs.getValue("pccl"), "");
            falls[0].sn = XmlFallReader.valueOrDefault(attrs.getValue("sn"), "");
            falls[0].skz = XmlFallReader.valueOrDefault(attrs.getValue("skz"), "");
            falls[0].drg = XmlFallReader.valueOrDefault(attrs.getValue("drg"), "");
            falls[0].cw = XmlFallReader.valueOrDefault(attrs.getValue("cw"), "");
            falls[0].mdc = XmlFallReader.valueOrDefault(attrs.getValue("mdc"), "");
            falls[0].ea = XmlFallReader.valueOrDefault(attrs.getValue("ea"), "");
            falls[0].ad = XmlFallReader.valueOrDefault(attrs.getValue("ad"), "");
            falls[0].ana = XmlFallReader.valueOrDefault(attrs.getValue("ana"), "");
            falls[0].ed = XmlFallReader.valueOrDefault(attrs.getValue("ed"), "");
            falls[0].mk = XmlFallReader.valueOrDefault(attrs.getValue("mk"), "");

            falls[0].ei = XmlFallReader.valueOrDefault(attrs.getValue("ei"), "");
            falls[0].gew = XmlFallReader.valueOrDefault(attrs.getValue("gew"), "");
            falls[0].freiwilligkeit =
                    XmlFallReader.valueOrDefault(attrs.getValue("freiwilligkeit"),
                                                  "");
            falls[0].zusatz =
                    XmlFallReader.valueOrDefault(attrs.getValue("zusatz"), "");
            // No attribute sets isSwissDRG, so XML input always yields false.
            falls[0].isSwissDRG = false;

        } else if(localName.equals("diagnose")) {
            FalldatenDiagnose diag = new FalldatenDiagnose();
            diag.code = XmlFallReader.valueOrDefault(attrs.getValue("code"), "");
            diag.zusatz = XmlFallReader.valueOrDefault(attrs.getValue("zusatz"), "");
            diag.seitigkeit =
                    XmlFallReader.valueOrDefault(attrs.getValue("seitigkeit"), "");
            // A missing or empty rang becomes 0, and text that Integer.parseInt rejects, such as
            // "x" or " 2", is caught and also becomes 0, so several entries may share rang 0.
            try {
                diag.rang = Integer.parseInt(
                        XmlFallReader.valueOrDefault(attrs.getValue("rang"), "0"));
            } catch(NumberFormatException e) {
                diag.rang = 0;
            }

            falls[0].diagnosen.add(diag);

        } else if(localName.equals("behandlung")) {
            FalldatenBehandlung beh = new FalldatenBehandlung();
            beh.code = XmlFallReader.valueOrDefault(attrs.getValue("code"), "");
            beh.seitigkeit =
                    XmlFallReader.valueOrDefault(attrs.getValue("seitigkeit"), "");
            beh.ambExt = XmlFallReader.valueOrDefault(attrs.getValue("ambext"), "");
            beh.beginn = XmlFallReader.valueOrDefault(attrs.getValue("beginn"), "");
            try {
                beh.rang = Integer.parseInt(
                        XmlFallReader.valueOrDefault(attrs.getValue("rang"), "0"));
            } catch(NumberFormatException e) {
                beh.rang = 0;
            }

            falls[0].behandlungen.add(beh);

        } else if(localName.equals("operateur")) {
            // An operateur belongs to the last behandlung added to the current fall, so at least
            // one behandlung of that fall must precede it; with none, get(-1) throws
            // IndexOutOfBoundsException.
            FalldatenBehandlung beh =
                    falls[0].behandlungen.get(falls[0].behandlungen.size() - 1);
            String gln = attrs.getValue("gln");
            String rolle = attrs.getValue("rolle");

            // An operateur without gln is ignored, even if it has a rolle.
            if(gln == null) {
                return;
            }

            // An empty op1 is filled first, then an empty op2, and a missing or empty rolle
            // becomes "1". A third operateur stores nothing and sets opstat to 40, so gln A, B, C
            // give op1 A, op2 B and opstat 40.
            if(beh.op1.isEmpty()) {
                beh.op1 = gln;
                beh.rolle1 = XmlFallReader.valueOrDefault(rolle, "1");
            } else if(beh.op2.isEmpty()) {
                beh.op2 = gln;
                beh.rolle2 = XmlFallReader.valueOrDefault(rolle, "1");
            } else {
                beh.opstat = 40;
            }
        }
    }

    @Override
    public void endElement(String namespaceURI,
                            String localName,
                            String qName) {

        if(localName.equals("fall")) {
            // Collections.sort is stable, so entries with equal rang, such as several defaulted to
            // 0, keep their document order.
            Collections.sort(falls[0].diagnosen,
                                        Comparator.comparingInt(
                                                d -> d.rang));
            Collections.sort(falls[0].behandlungen,
                                        Comparator.comparingInt(
                                                b -> b.rang));
            listener.fall(falls[0]);
        }
    }
}
