package splg.credit;

/**
 * Constant names must match the category column exactly, because the catalog uses valueOf.
 */
public enum Category {
    // Beruf
    beruf,
    // Titel
    titel,
    // Weiterbildung
    weiterbildung,
    // not listed in the LG list, but implied by another one
    impliziert,
}
