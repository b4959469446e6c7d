// Stand-in for the host platform: a saved filter scheme of a list: its owner and whether it is fixed or shared.
package kd.bos.entity.filter;

public class FilterScheme {
    private String id;
    private long userId;
    private boolean fixed;
    private boolean share;

    public FilterScheme(String id, long userId, boolean fixed, boolean share) {
        this.id = id;
        this.userId = userId;
        this.fixed = fixed;
        this.share = share;
    }

    public String getId() {
        return id;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isFixed() {
        return fixed;
    }

    public boolean isShare() {
        return share;
    }
}
