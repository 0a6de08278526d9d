import javax.microedition.lcdui.Graphics;

/**
 * A stand-in for the maker's outside "more games" portal (an online promotion service), which is
 * not rebuilt. It has only the members the canvas calls: open shows a plain screen with the given
 * text, paint draws it, and fire or a soft key closes it.
 */
final class Platform {
    private static String text;

    static void init(GloftMMN2 midlet, GameCanvas canvas) {
    }

    // Variant 0 keeps the menu entry for the portal and picks the first icon.
    static int getVariant() {
        return 0;
    }

    static void open(String title) {
        text = title;
    }

    // GameCanvas screen 20 passes 25 for fire or the left soft key and 26 for the right soft key.
    static boolean handleKey(int keyCode) {
        return keyCode == 25 || keyCode == 26;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xFFFFFF);
        if (text != null) {
            g.drawString(text, 64, 80, Graphics.HCENTER | Graphics.BASELINE);
        }
    }
}
