/*
 * Five theme states whose ordinal() follows declaration order, NONE 0 to APPLIED 4.
 */
package app.theme2;

public enum ThemeState {
    NONE, PAYED, DOWNLOADED, INSTALLED, APPLIED
}
