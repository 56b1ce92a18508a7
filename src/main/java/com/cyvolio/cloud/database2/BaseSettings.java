/*
 * Base for settings records: holds name, address, text and visibility flags for subclasses, and
 * generates names default0, default1 and so on from one static counter.
 */
package com.cyvolio.cloud.database2;

/** 类：应用设置表基类 */
public class BaseSettings {
    protected String name;
    protected String address;
    protected String extra;
    protected String title;
    protected String summary;
    protected String separator;
    protected boolean readOnly;
    protected boolean hidden;
    protected boolean enabled;

    protected BaseSettings(String name) {
        this.separator = "";
        this.name = name;
    }

    protected static String nextDefaultName() {
        // Post-increment, so the first call returns default0; the counter is shared by every
        // subclass.
        return "default" + defaultCounter++;
    }

    private static int defaultCounter = 0;
}
