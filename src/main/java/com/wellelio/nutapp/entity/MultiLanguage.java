/*
 * The languages the app can be switched to, each with its locale (language, country) and its
 * name in that language. FOLLOW_SYSTEM has an empty locale; its name is the localized "auto"
 * text that the picker sets with withName.
 */
package com.wellelio.nutapp.entity;

public enum MultiLanguage {
    FOLLOW_SYSTEM("", "", ""),
    ARABIC("ar", "", "العربية"),
    CHINESE_SIMPLIFY("zh", "CN", "简体中文"),
    CHINESE_TRADITIONAL("zh", "TW", "繁體中文"),
    ENGLISH("en", "", "English"),
    FRENCH("fr", "", "Français"),
    GERMAN("de", "", "Deutsch"),
    HEBREW("iw", "", "עברית"),
    INDONESIAN("in", "", "Bahasa Indonesia"),
    ITALIAN("it", "", "Italiano"),
    JAPANESE("ja", "", "日本語"),
    KOREAN("ko", "", "한국어"),
    PORTUGUESE("pt", "", "Português"),
    RUSSIAN("ru", "", "Русский"),
    SPANISH("es", "", "Español"),
    TURKISH("tr", "", "Türkçe");

    private final String language;
    private final String country;
    private String name;

    MultiLanguage(String language, String country, String name) {
        this.language = language;
        this.country = country;
        this.name = name;
    }

    public String getLanguage() {
        return language;
    }

    public String getCountry() {
        return country;
    }

    public String getName() {
        return name;
    }

    public MultiLanguage withName(String name) {
        this.name = name;
        return this;
    }
}
