/*
 * Holds the user id, session string and language for one push, with the language taken from
 * Lang.get() when the object is created.
 */
package kd.bos.form.push;

import kd.bos.lang.Lang;

/**
 * 上下文信息
 */
class SinglePushContext {

    private long userId;

    private String session;

    /**
     * Set when the object is created, so it stays fixed unless setPushLang replaces it.
     */
    private Lang pushLang = Lang.get();

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Lang getPushLang() {
        return pushLang;
    }

    public void setPushLang(Lang pushLang) {
        this.pushLang = pushLang;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }
}
