import javax.microedition.lcdui.Font;

/**
 * Palette and font metrics; colours are 0xRRGGBB ints.
 */
public final class Theme {
    public static final int[] zoneColors;
    public static final int[][] zoneGradients;
    public static int themeIndex;
    public static final int[] accentColors;
    public static int colorMain;
    public static int colorLight;
    public static int colorDark;
    public static int colorText;
    public static int colorHighlight;
    public static int colorShadow;
    public static final Font font;
    public static final byte fontHeight;
    public static final byte charWidth;
    public static final byte halfHeight;
    public static final byte lineSpacing;

    static {
        zoneColors = new int[]{10957058, 14643968, 1265626, 2792441, 170341, 1829708};
        zoneGradients = new int[][]{{6237440, 9525505, 11898626, 14273536, 16777065}, {6291713, 9175811, 12587278, 16470856, 16679040}, {405073, 1138583, 4958414, 7721703, 11599870}};
        Theme.themeIndex = 0;
        accentColors = new int[]{9756396, 10672166, 16624834, 12566224};
        Theme.colorMain = 48;
        Theme.colorLight = 12380656;
        Theme.colorDark = 1654360;
        Theme.colorText = 9756396;
        Theme.colorHighlight = 6664396;
        Theme.colorShadow = 48;
        Font.getDefaultFont();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = (byte) Theme.font.getHeight();
        // Width of a wide CJK glyph, used as the per-character width.
        charWidth = (byte) Theme.font.charWidth('\u6211');
        halfHeight = (byte) (Theme.fontHeight >> 1);
        // Line height is the font height plus 4 pixels of spacing.
        lineSpacing = (byte) (Theme.fontHeight + 4);
    }

    /**
     * Copies the palette for themeIndex into the colour fields and loads the matching background;
     * any index other than 1 to 3 falls back to the default palette set at class load.
     */
    public static void applyThemeColors() {
        int accent;
        int main;
        int dark;
        int light;
        switch (Theme.themeIndex) {
            case 1: {
                main = 1253632;
                light = 13494186;
                dark = 3894528;
                accent = 10672166;
                Theme.colorHighlight = 8895249;
                Theme.colorShadow = 2310400;
                break;
            }
            case 2: {
                main = 3735838;
                light = 16045019;
                dark = 6893133;
                accent = 16624834;
                Theme.colorHighlight = 16085918;
                Theme.colorShadow = 6893133;
                break;
            }
            case 3: {
                main = 3481146;
                light = 14803445;
                dark = 5913183;
                accent = 12566224;
                Theme.colorHighlight = 9737386;
                Theme.colorShadow = 3481146;
                break;
            }
            default: {
                main = 48;
                light = 12380656;
                dark = 1654360;
                accent = 9756396;
                Theme.colorHighlight = 6664396;
                Theme.colorShadow = 48;
                break;
            }
        }
        Theme.colorMain = main;
        Theme.colorLight = light;
        Theme.colorDark = dark;
        Theme.colorText = accent;
        // The background image path follows the theme index, e.g. theme 2 loads /u/b_2.
        BattleField.cornerImage = BattleField.loadImage("/u/b_" + Theme.themeIndex);
    }

    /**
     * Fixed tip strings by index 0 to 20; any other index returns the default tip.
     */
    public static String getTipText(final int index) {
        switch (index) {
            case 0: {
                return "\u5173\u95ed\u97f3\u4e50\u53ef\u4ee5\u4f7f\u6e38\u620f\u66f4\u52a0\u6d41\u7545";
            }
            case 1: {
                return "\u5408\u6210\u7684\u88c5\u5907\uff0c\u53ef\u4ee5\u5927\u5e45\u63d0\u5347\u5c5e\u6027\u3002\u6253\u602a\u66f4\u8f7b\u677e";
            }
            case 2: {
                return "\u6e38\u620f\u4e2d0\u952e\u53ef\u4ee5\u5feb\u901f\u67e5\u770b\u4efb\u52a1";
            }
            case 3: {
                return "\u6e38\u620f\u4e2d9\u952e\u4f7f\u7528\u7b4b\u6597\u4e91\uff0c\u6a2a\u51b2\u76f4\u95ef\u4e0d\u89e6\u654c";
            }
            case 4: {
                return "\u5730\u56fe\u4e2d\u62ff\u53c9\u5b50\u7684\u662f\u8d85\u7ea7\u5c0f\u602a";
            }
            case 5: {
                return "\u4e0e\u571f\u5730\u516c\u516c\u8bf4\u8bdd\uff0c\u53ef\u4ee5\u4fdd\u5b58\u6e38\u620f";
            }
            case 6: {
                return "\u5728\u5408\u6210\u83dc\u5355\u9009\u62e9\u8981\u5408\u6210\u7684\u7269\u54c1\uff0c\u6750\u6599\u8db3\u591f\u5373\u53ef\u5408\u6210\u3002\u5408\u6210\u540e\u6e38\u620f\u81ea\u52a8\u4fdd\u5b58";
            }
            case 7: {
                return "\u5408\u6210\u6709\u4e00\u5b9a\u7684\u6210\u529f\u7387\uff0c\u5408\u6210\u5931\u8d25\u540e\u6750\u6599\u6d88\u5931";
            }
            case 8: {
                return "\u5206\u652f\u5730\u56fe\u85cf\u6709\u8d85\u7ea7\u602a\u7269\uff0c\u5efa\u8bae\u8d2d\u4e70\u65e0\u654c\u5957\u88c5\u53bb\u8650\u5b83\u4eec";
            }
            case 9: {
                return "\u60f3\u8981\u53d8\u6001\u5510\u50e7\u8089\uff0c\u5c31\u53bb\u73a9\u8d22\u795e\u5927\u8f6c\u76d8\u5427";
            }
            case 10: {
                return "\u6e38\u620f\u4e2d1\u952e\u5feb\u901f\u6253\u5f00GPS\u5168\u7403\u5b9a\u4f4d\u7cfb\u7edf\uff0c\u67e5\u770b\u4e16\u754c\u5730\u56fe";
            }
            case 11: {
                return "\u6e38\u620f\u4e2d#\u952e\u53ef\u4ee5\u5207\u6362\u9886\u961f\uff0c\u8c01\u6392\u7b2c\u4e00\u7531\u4f60\u5b9a";
            }
            case 12: {
                return "\u6b63\u7248\u6fc0\u6d3b\u540e\uff0c\u5373\u53ef\u5728\u5c4f\u5e55\u4e0a\u65b9\u70b9\u4eae\u6b63\u7248\u5c0a\u8d35\u6807\u5fd7";
            }
            case 13: {
                return "\u6b63\u7248\u6fc0\u6d3b\u540e\uff0c\u8d60\u90018\u500d\u91d1\u94b1\uff0c\u5373\u53ef\u5728\u5c4f\u5e55\u4e0a\u65b9\u70b9\u4eae\u8d22\u795e\u7237\u5c0a\u8d35\u6807\u5fd7";
            }
            case 14: {
                return "\u6b63\u7248\u6fc0\u6d3b\u540e\uff0c\u8d60\u90012\u500d\u7ecf\u9a8c\uff0c\u5373\u53ef\u5728\u5c4f\u5e55\u4e0a\u65b9\u70b9\u4eae\u5bff\u661f\u8001\u5c0a\u8d35\u6807\u5fd7";
            }
            case 15: {
                return "\u8d2d\u4e70\u5373\u65f6\u4fdd\u5b58\uff0c\u5373\u53ef\u5728\u5c4f\u5e55\u4e0a\u65b9\u70b9\u4eae\u571f\u5730\u516c\u5c0a\u8d35\u6807\u5fd7";
            }
            case 16: {
                return "\u8d2d\u4e70\u6c38\u4e45\u5f00\u5b9d\u7bb1\uff0c\u5373\u53ef\u5728\u5c4f\u5e55\u4e0a\u65b9\u70b9\u4eae\u5de8\u7075\u795e\u5c0a\u8d35\u6807\u5fd7";
            }
            case 17: {
                return "\u8d2d\u4e70\u7b4b\u6597\u4e91\uff0c\u5373\u53ef\u5728\u5c4f\u5e55\u4e0a\u65b9\u70b9\u4eae\u7b4b\u6597\u4e91\u5c0a\u8d35\u6807\u5fd7";
            }
            case 18: {
                return "\u8d2d\u4e70\u7edd\u5bf9\u6389\u5b9d\uff0c\u5373\u53ef\u5728\u5c4f\u5e55\u4e0a\u65b9\u70b9\u4eae\u5927\u798f\u795e\u5c0a\u8d35\u6807\u5fd7";
            }
            case 19: {
                return "\u8d2d\u4e70\u8fde\u53473\u7ea7\uff0c\u5373\u53ef\u5728\u5c4f\u5e55\u4e0a\u65b9\u70b9\u4eae\u4e8c\u90ce\u795e\u5c0a\u8d35\u6807\u5fd7";
            }
            case 20: {
                return "\u8d2d\u4e70\u65e0\u654c\u5957\u88c5\uff0c\u8ba9\u5f92\u5f1f\u4eec\u91cd\u8fd4\u5929\u795e\u672c\u8272\uff0c\u82f1\u52c7\u65e0\u654c";
            }
            default: {
                return "\u4e0e\u8d22\u795e\u7237\u8bf4\u8bdd\uff0c\u53ef\u4ee5\u73a9\u5e78\u8fd0\u5927\u62bd\u5956\u3002\u62bd\u5956\u540e\u6e38\u620f\u81ea\u52a8\u4fdd\u5b58";
            }
        }
    }
}
