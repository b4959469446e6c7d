/*
 * Holds the property key strings for the form-business settings.
 */
package kd.bos.config;

public interface FormBusinessPropertyKey {

    /**
     *  远程升级服务地址
     */
    String ISV_UPGRADE_URL = "isvupgrade_url";

    /**
     * 缩略图地址
     */
    String THUMB_URL = "thumb_url";

}
