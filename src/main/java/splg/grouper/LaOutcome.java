/*
 * Result kinds, each tied to a fixed int that getCode returns: 0 and 10–12 for the OK variants,
 * 30–50 for the verstoss variants, and 99 for LA_UNBEKANNT.
 */
package splg.grouper;

public enum LaOutcome {
    LA_OK(0),
    LA_OK_ALT(10),
    LA_OK_AMB(11),
    LA_OK_LIGHT(12),
    LA_VERSTOSS(30),
    LA_VERSTOSS_ALT(40),
    LA_VERSTOSS_BPM(41),
    LA_VERSTOSS_BPE(42),
    LA_VERSTOSS_OP(43),
    LA_VERSTOSS_KIN(50),
    LA_UNBEKANNT(99);


    private int code;
    LaOutcome(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
