// Stand-in for the host platform: the CSS style of a timeline text.
package kd.bos.form.control;

/**
 * Stores four CSS style strings through setters; nothing in this stub reads them back.
 */
public class TimeLineStyle {
    private String maxHeight;
    private String display;
    private String webKidBoxOrient;
    private String webKitLineClamp;

    public void setMaxHeight(String maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public void setWebKidBoxOrient(String webKidBoxOrient) {
        this.webKidBoxOrient = webKidBoxOrient;
    }

    public void setWebKitLineClamp(String webKitLineClamp) {
        this.webKitLineClamp = webKitLineClamp;
    }
}
