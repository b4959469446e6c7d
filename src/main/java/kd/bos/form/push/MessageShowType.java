/*
 * Maps each message show type between the value kept in the database, "0" to "3", and the
 * show-type key used when displaying it. Both lookups scan all constants and fall back to UNKOWN,
 * whose key is empty, for null or unmatched input.
 */
package kd.bos.form.push;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 消息显示类型
 * 所有类型间的转换，均需要经过本类型提供转换服务
 */
enum MessageShowType {
    UNKOWN("", "0"),
    NOTIFICATION("showNotification", "1"),
    MODAL("showModal", "2"),
    TIPS("showTips", "3");

    // 显示方式标识
    private String typeValue;
    // 用于数据库存储
    private String dbValue;

    MessageShowType(String typeValue, String dbValue) {
        this.typeValue = typeValue;
        this.dbValue = dbValue;
    }

    public String getTypeValue() {
        return typeValue;
    }

    /**
     * 根据值，查找对应的枚举类型
     *
     * @param typeValue
     * @return 找不到返回UNKOWN类型
     */
    static MessageShowType convertTypeValue(String typeValue) {
        if (typeValue == null) {
            return UNKOWN;
        }

        MessageShowType[] values = MessageShowType.values();
        for (MessageShowType type : values) {
            // Matching is exact through StringUtils.equals, so "ShowModal" finds no constant and
            // gives UNKOWN.
            if (StringUtils.equals(type.typeValue, typeValue)) {
                return type;
            }
        }

        return UNKOWN;
    }

    /**
     * 根据值，查找对应的枚举类型
     *
     * @param dbValue
     * @return 找不到返回UNKOWN类型
     */
    static MessageShowType convertDBValue(String dbValue) {
        if (dbValue == null) {
            return UNKOWN;
        }

        MessageShowType[] values = MessageShowType.values();
        for (MessageShowType type : values) {
            // For example, "2" returns MODAL, whose getTypeValue is "showModal", while "9" or null
            // returns UNKOWN. Because UNKOWN's dbValue is "0", a stored "0" also maps to UNKOWN.
            if (StringUtils.equals(type.dbValue, dbValue)) {
                return type;
            }
        }

        return UNKOWN;
    }
}
