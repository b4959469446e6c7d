/*
 * The message handed to a push handler: title and content per language, how it is shown, the push
 * message it comes from (pkId), its link, its message-centre id and its app.
 */
package kd.bos.form.push;

import kd.bos.dataentity.entity.LocaleString;

class MessageData {

    private LocaleString title;

    private LocaleString content;

    private String showType;

    private String pkId;

    private String url;

    private long messageId;

    private String app;

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public String getApp() {
        return app;
    }
}
