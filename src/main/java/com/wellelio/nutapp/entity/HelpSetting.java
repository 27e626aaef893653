/*
 * One step of a phone-specific permission help, read from the help JSON by its camel-case keys:
 * title and picture, and the settings screen it opens (an intent action, or a package and
 * optionally a class).
 */
package com.wellelio.nutapp.entity;

public class HelpSetting {
    public String title;
    public String imageUrl;
    public String action;
    public String packageName;
    public String className;
}
