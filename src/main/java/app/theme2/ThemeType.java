/*
 * Theme categories, each pairing a string key with an int value. getByValue maps an int back to a
 * constant.
 */
package app.theme2;

public enum ThemeType {

    ANDROID_HOME("android-home", 1), CAR_HOME("car-home", 2), SCREEN_SAVER("boot-screen", 3), BOOT_SCREEN("screen-saver", 4), TOUCH_EFFECT("touch-effect",5);


    private String key;

    private int value;

    ThemeType(String key, int value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Checks values 1, 2, 3 and 5 in turn. Any other int, such as 4 or 0, returns CAR_HOME.
     */
    public static ThemeType getByValue(int i) {
        if (i==ANDROID_HOME.getValue())return ANDROID_HOME;
        if (i==CAR_HOME.getValue())return CAR_HOME;
        if (i==SCREEN_SAVER.getValue())return SCREEN_SAVER;
        if (i==TOUCH_EFFECT.getValue())return TOUCH_EFFECT;
        return CAR_HOME;
    }

    public String getKey() {
        return key;
    }

    public int getValue() {
        return value;
    }
}
