// Stand-in for the host platform: the row type of a link (source-bill) entry.
package kd.bos.entity;

public class LinkEntryType extends EntryType {
}
