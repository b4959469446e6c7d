// Stand-in for the host platform: hears clicks on hyperlink cells of a grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent args);
}
