/*
 * Context of a push to many users at once: the users, besides the language (and session) of
 * SinglePushContext.
 */
package kd.bos.form.push;

import java.util.Set;

class BatchPushContext extends SinglePushContext {

    private Set<Long> userIds;

    public Set<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(Set<Long> userIds) {
        this.userIds = userIds;
    }
}
