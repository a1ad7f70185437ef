/*
 * Decides whether a case belongs to a treatment area. Every area requires statistikfall "A" and
 * behandlungsart "3", and the area only selects which pair of tarifsystem codes is accepted. The
 * helper checks test for null first, so a null field yields false rather than an exception.
 */
package splg.data.falldaten;

import splg.data.fallzuteilung.Bereich;

public class AreaMatcher {
    public static boolean matchesArea(
            Bereich area,
            Falldaten fall
    ){
        switch( area ){
            case Rehabilitation: return isStatistikfallA(fall) && isBehandlungsart3(fall) && isTarifGroup34(fall);
            case Psychiatrie   : return isStatistikfallA(fall) && isBehandlungsart3(fall) && isTarifGroup56(fall);
            // Akutsomatik and any Bereich value not listed above fall through to the default,
            // which accepts tarifsystem "1" or "2".
            case Akutsomatik   :
            default:             return isStatistikfallA(fall) && isBehandlungsart3(fall) && isTarifGroup12(fall);
        }
    }

    public static boolean isStatistikfallA(Falldaten fall){ return fall.statistikfall != null && fall.statistikfall.equals("A"); }
    public static boolean isBehandlungsart3(Falldaten fall){ return fall.behandlungsart != null && fall.behandlungsart.equals("3"); }
    public static boolean isTarifGroup12(Falldaten fall){ return fall.tarifsystem != null && (fall.tarifsystem.equals("1") || fall.tarifsystem.equals("2")); }
    public static boolean isTarifGroup34(Falldaten fall){ return fall.tarifsystem != null && (fall.tarifsystem.equals("3") || fall.tarifsystem.equals("4")); }
    public static boolean isTarifGroup56(Falldaten fall){ return fall.tarifsystem != null && (fall.tarifsystem.equals("5") || fall.tarifsystem.equals("6")); }
}
