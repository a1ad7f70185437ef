/*
 * Reads a JSON document of fall objects and turns each one into a Falldaten, which goes to the
 * listener as soon as it is built. JsonDocumentReader drives the loop and calls the lambda once
 * per object. The lambda copies scalar fields through jsonStringOr, then builds diagnoses and
 * behandlungen, with up to two operators per behandlung. Unlike the XML handler, the lists keep
 * the order of the JSON arrays and are not sorted by rang.
 */
package splg.data.falldaten.parse;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import splg.batchgrouper.FallListener;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.json.JsonDocumentReader;
import splg.json.JsonObject;
import splg.json.JsonValue;

public class JsonFallReader {

    /**
     * Read falls from a JSON document in "splg-json" format.
     *
     * <p>Each fall object carries its fields as strings, a "diagnosen" array
     * (code, zusatz, seitigkeit, rang) and a "behandlungen" array
     * (code, seitigkeit, ambext, beginn, rang, "operateure" with gln and rolle).
     */
    public static void readJsonFalls(Reader r,
                                     FallListener listener) throws IOException {
        JsonDocumentReader docReader = new JsonDocumentReader(r)
            .withFormat("splg-json");

        docReader.readObjects(obj -> {
            Falldaten fall = new Falldaten();

            // Every scalar field goes through jsonStringOr: a missing key, JSON null and "" all
            // become "", and a number or boolean is taken in its toString() form rather than
            // rejected.
            fall.burnr = jsonStringOr(obj.fields.get("burnr"), "");
            fall.plz = jsonStringOr(obj.fields.get("plz"), "");
            fall.wohnkanton = jsonStringOr(obj.fields.get("wohnkanton"), "");

            // Parse combined falltyp into components
            String falltyp = jsonStringOr(obj.fields.get("falltyp"), null);
            // A missing, null or empty falltyp or "-" leaves statistikfall, behandlungsart and
            // tarifsystem at their Falldaten defaults. The limit -1 keeps empty parts, so "1::3"
            // gives "1", "" and "3". A value without a colon sets statistikfall and blanks the
            // other two.
            if (falltyp != null && !falltyp.equals("-")) {
                String[] ft = falltyp.split(":", -1);
                fall.statistikfall = ft.length > 0 ? ft[0] : "";
                fall.behandlungsart = ft.length > 1 ? ft[1] : "";
                fall.tarifsystem = ft.length > 2 ? ft[2] : "";
            }

            fall.fallid = jsonStringOr(obj.fields.get("fallid"), "");
            fall.agey = jsonStringOr(obj.fields.get("agey"), "");
            fall.aged = jsonStringOr(obj.fields.get("aged"), "");

            fall.ssw = jsonStringOr(obj.fields.get("ssw"), "");
            fall.ggw = jsonStringOr(obj.fields.get("ggw"), "");
            fall.dmb = jsonStringOr(obj.fields.get("dmb"), "");

            fall.ave = jsonStringOr(obj.fields.get("ave"), "");
            fall.weg = jsonStringOr(obj.fields.get("weg"), "");
            fall.pccl = jsonStringOr(obj.fields.get("pccl"), "");
            fall.sn = jsonStringOr(obj.fields.get("sn"), "");
            fall.skz = jsonStringOr(obj.fields.get("skz"), "");
            fall.drg = jsonStringOr(obj.fields.get("drg"), "");
            fall.cw = jsonStringOr(obj.fields.get("cw"), "");
            fall.mdc = jsonStringOr(obj.fields.get("mdc"), "");
            fall.ea = jsonStringOr(obj.fields.get("ea"), "");
            fall.ad = jsonStringOr(obj.fields.get("ad"), "");
            fall.ana = jsonStringOr(obj.fields.get("ana"), "");
            fall.ed = jsonStringOr(obj.fields.get("ed"), "");
            fall.mk = jsonStringOr(obj.fields.get("mk"), "");

            fall.ei = jsonStringOr(obj.fields.get("ei"), "");
            fall.gew = jsonStringOr(obj.fields.get("gew"), "");
            fall.freiwilligkeit = jsonStringOr(obj.fields.get("freiwilligkeit"), "");
            fall.zusatz = jsonStringOr(obj.fields.get("zusatz"), "");
            // No input field sets isSwissDRG, so it is always false here.
            fall.isSwissDRG = false;

            // Diagnosen
            JsonValue diagArr = obj.fields.get("diagnosen");
            // A missing or non-array "diagnosen" adds nothing to the list; array items that are
            // not objects are skipped without error.
            if (diagArr != null && diagArr.isArray()) {
                for (JsonValue dv : (List<JsonValue>) diagArr.asArray().items) {
                    if (!dv.isObject()) continue;
                    JsonObject dobj = dv.asObject();

                    FalldatenDiagnose diag = new FalldatenDiagnose();
                    diag.code = jsonStringOr(dobj.fields.get("code"), "");
                    diag.zusatz = jsonStringOr(dobj.fields.get("zusatz"), "");
                    diag.seitigkeit = jsonStringOr(dobj.fields.get("seitigkeit"), "");
                    try {
                        // rang may be a string or a number, and either way its text goes to
                        // Integer.parseInt; a missing value or text it rejects, such as "x" or "
                        // 3", gives 0.
                        diag.rang = Integer.parseInt(
                                jsonStringOr(dobj.fields.get("rang"), "0"));
                    } catch (NumberFormatException e) {
                        diag.rang = 0;
                    }

                    fall.diagnosen.add(diag);
                }
            }

            // Behandlungen
            JsonValue behArr = obj.fields.get("behandlungen");
            if (behArr != null && behArr.isArray()) {
                for (JsonValue bv : (List<JsonValue>) behArr.asArray().items) {
                    if (!bv.isObject()) continue;
                    JsonObject bobj = bv.asObject();

                    FalldatenBehandlung beh = new FalldatenBehandlung();
                    beh.code = jsonStringOr(bobj.fields.get("code"), "");
                    beh.seitigkeit =
                            jsonStringOr(bobj.fields.get("seitigkeit"), "");
                    beh.ambExt = jsonStringOr(bobj.fields.get("ambext"), "");
                    beh.beginn = jsonStringOr(bobj.fields.get("beginn"), "");
                    try {
                        beh.rang = Integer.parseInt(
                                jsonStringOr(bobj.fields.get("rang"), "0"));
                    } catch (NumberFormatException e) {
                        beh.rang = 0;
                    }

                    // Operateure array
                    JsonValue opArr = bobj.fields.get("operateure");
                    // Operators fill op1 and rolle1, then op2 and rolle2; each further object only
                    // sets opstat to 40 and its gln is dropped. A missing or empty rolle arrives
                    // here as "" and becomes "1" through nonEmptyOr. For example, operators G1, G2
                    // and G3 give op1 G1, op2 G2 and opstat 40.
                    if (opArr != null && opArr.isArray()) {
                        for (JsonValue ov : (List<JsonValue>) opArr.asArray().items) {
                            if (!ov.isObject()) continue;
                            String gln = jsonStringOr(
                                    ov.asObject().fields.get("gln"), "");
                            String rolle = jsonStringOr(
                                    ov.asObject().fields.get("rolle"), "");

                            if (gln == null) continue;
                            if (beh.op1.isEmpty()) {
                                beh.op1 = gln;
                                beh.rolle1 = nonEmptyOr(rolle, "1");
                            } else if (beh.op2.isEmpty()) {
                                beh.op2 = gln;
                                beh.rolle2 = nonEmptyOr(rolle, "1");
                            } else {
                                beh.opstat = 40;
                            }
                        }
                    }

                    fall.behandlungen.add(beh);
                }
            }

            listener.fall(fall);
        });
    }

    /**
     * Returns def for a missing key, JSON null or an empty string, the value for any other string,
     * and toString() for every other kind of value, including arrays and objects. Because the
     * empty-string check comes first, jsonStringOr(v, null) also yields null for "", which the
     * falltyp branch relies on.
     */
    private static String jsonStringOr(JsonValue v, String def) {
        if (v == null || v.isNull()) return def;
        if (v.isString() && v.asString().value.isEmpty()) return def;
        return v.isString() ? v.asString().value : v.toString();
    }

    /**
     * Treats null and "" alike; operator roles need it because jsonStringOr has already mapped a
     * missing rolle to "".
     */
    private static String nonEmptyOr(String val, String def) {
        return (val == null || val.isEmpty()) ? def : val;
    }
}
