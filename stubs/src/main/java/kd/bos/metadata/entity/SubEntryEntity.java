// Stand-in for the host platform: a sub-entry of designer metadata, inside an entry.
package kd.bos.metadata.entity;

public class SubEntryEntity extends EntryEntity {
}
