/*
 * Holds a StringBuilder for log text and an Event type whose toString joins tag, action and detail
 * with tabs.
 */
package com.wellelio.nutapp;

/**
 * 操作日志构造器
 */
public class LogBuilder {
    public StringBuilder mBuilder = new StringBuilder();

    public static class Event {
        public String tag;
        public String action;
        public String detail;

        @Override
        public String toString() {
            // A field left unset prints as "null" in its column.
            return tag + "\t" + action + "\t" + detail;
        }
    }

}
