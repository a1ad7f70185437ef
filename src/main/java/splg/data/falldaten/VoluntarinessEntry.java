/*
 * Mutable holder for one voluntariness value, stored per case key by VoluntarinessLoader.
 */
package splg.data.falldaten;

class VoluntarinessEntry {
    public String value;
}
