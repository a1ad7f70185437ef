/*
 * Declares a package-private class with no members and no behaviour.
 */
package splg.data.falldaten;

class EmptyMarker { }
