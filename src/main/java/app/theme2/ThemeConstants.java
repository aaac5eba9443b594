/*
 * Shared skin-changed action string, held in a public, non-final static field.
 */
package app.theme2;

public class ThemeConstants {

    public static String skinChangedAction = "top.do1.thememarket.SKIN_CHANGED";
}
