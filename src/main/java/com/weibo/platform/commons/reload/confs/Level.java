/*
 * Five ordered levels, ROOT with code 0 through LEAF with code 4, with lookup by numeric code.
 */
package com.weibo.platform.commons.reload.confs;

/**
 * 工程代码层次
 */
public enum Level {
    ROOT(0),
    LEVEL_1(1),
    LEVEL_2(2),
    LEVEL_3(3),
    LEAF(4);

    int code;

    Level(int code) {
        this.code = code;
    }

    public static Level codeOf(int code) {
        for (Level level : values()) {
            if (level.code == code) return level;
        }
        // Any code outside 0..4 throws EnumConstantNotPresentException instead of returning null.
        throw new EnumConstantNotPresentException(Level.class, String.valueOf(code));
    }

}
