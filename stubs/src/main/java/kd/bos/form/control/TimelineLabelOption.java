// Stand-in for the host platform: the label part of a timeline entry.
package kd.bos.form.control;

public class TimelineLabelOption {
}
