// Stand-in for the host platform: hears a timeline's update request and clicks on an option's keys.
package kd.bos.form.control.events;

import kd.bos.form.control.TimelineOptionClickArg;

public interface TimelineListener {
    void update(TimelineEvent e);

    void optionClick(TimelineOptionClickArg e);
}
