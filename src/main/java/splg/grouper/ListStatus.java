/*
 * Outcomes of a list lookup such as Leistungsauftraege.getListStatus, each with a fixed numeric
 * code from getCode: 1, 2, 3 or 9.
 */
package splg.grouper;

public enum ListStatus {
    LOCAL_LIST_EXISTS(1),
    FOREIGN_LIST_EXISTS(2),
    REFERENCE_LIST_EXISTS(3),
    NO_LIST_EXISTS(9);


    private int code;
    ListStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
