// Stand-in for the host platform: a user's list options.
package kd.bos.entity.list.option;

public class ListUserOption {
}
