// Stand-in for the host platform: sort directions.
package kd.bos.entity.filter;

public enum SortType {
    ASC, DESC
}
