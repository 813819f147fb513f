/*
 * Shared, mutable styling values: colors, fonts, padding and some menu labels read by the widgets.
 * The fields are public and non-final, so code can change them at runtime. Classes that copy a
 * value when built, as ComboBox's constructor does, keep the old value.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Theme {
    public static boolean rightToLeft = false;

    public static int colorShadow = 0x223377;
    public static int colorBorderDark = 0x223377;
    public static int colorBackgroundDark = 0xCCCCCC;
    public static int colorBorder = 0x223377;
    public static int colorFocusLight = 0x425397;
    public static int colorFocusDark = 0x223377;
    public static int colorAccent = 0x425397;
    public static int colorSelect = 0x2407DB;
    public static int colorText = 0x4427FB;
    public static int colorHighlight = 0xB0C2C8;
    public static int colorLight = 0xDDDDFF;
    public static int colorWhite = 0xFFFFFF;
    public static int colorGray = 0x888888;
    public static int colorBackground = 0xDDDDFF;
    /**
     * Not initialised, so it holds 0 like any int field.
     */
    public static int colorNone;
    public static int colorDark = 0x3B5997;
    public static int colorSubtle = 0xDDE7EC;
    public static int colorMuted = 0xDDE7EC;
    public static int colorDivider = 0x444444;
    public static int colorPale = 0xAAAAAA;
    public static int colorInk = 0x223377;
    public static int colorPanel = 0xACC2D8;

    public static boolean ready = false;

    public static byte touchPadding = 5;

    public static int padding = 7;

    public static TextFont fontRegular = TextFont.createFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static TextFont fontBold = TextFont.createFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static TextFont fontSmall = TextFont.createFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final TextFont fontLarge = TextFont.createFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static {
        TextFont.createFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontRegular = TextFont.createFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontBold = TextFont.createFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontSmall = TextFont.createFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        TextFont.createFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        padding = 7;
    }

    private static Strings strings = Strings.getInstance();
    public static String cancelLabel = "Cancel";
    public static String selectLabel = "Select";
    /**
     * Looked up through strings, which is initialised just above; moving this line before that
     * field would make the lookup see null.
     */
    public static String okLabel = strings.get(37);
    public static String menuLabel = "Menu";

    /**
     * Returns fontSmall as it stands at the call, so reassigning that field changes the default.
     */
    public static TextFont getDefaultFont() {
        return fontSmall;
    }
}
