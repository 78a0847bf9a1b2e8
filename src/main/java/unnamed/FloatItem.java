/*
 * Data for one floating-menu entry: title, colours, icon, badge text and an optional web target.
 * The title is the key that badge updates match on.
 */
package unnamed;

public class FloatItem {
    public String title;
    public int bgColor;
    public int pressedColor;
    public String icon;
    public String badge;
    /**
     * url and acts default to empty strings, so the shorter constructors never leave them null.
     * webWidth and webHeight default to 0.
     */
    public String url = "";
    public int webWidth;
    public int webHeight;
    public String acts = "";

    public FloatItem(String title, int bgColor, int pressedColor, String icon, String badge) {
        this.title = title;
        this.bgColor = bgColor;
        this.pressedColor = pressedColor;
        this.icon = icon;
        this.badge = badge;
    }

    public FloatItem(String title, int bgColor, int pressedColor, String icon, String badge, String url) {
        this(title, bgColor, pressedColor, icon, badge);
        this.url = url;
    }

    /**
     * Chains through the other two constructors, so all three set the same base fields the same
     * way.
     */
    public FloatItem(String title, int bgColor, int pressedColor, String icon, String badge, String url,
            int webWidth, int webHeight, String acts) {
        this(title, bgColor, pressedColor, icon, badge, url);
        this.webWidth = webWidth;
        this.webHeight = webHeight;
        this.acts = acts;
    }
}
