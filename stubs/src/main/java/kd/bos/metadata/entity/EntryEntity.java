// Stand-in for the host platform: an entry of designer metadata, holding its fields (and sub-entries).
package kd.bos.metadata.entity;

import kd.bos.entity.EntryType;

public class EntryEntity extends Entity<EntryType> {
}
