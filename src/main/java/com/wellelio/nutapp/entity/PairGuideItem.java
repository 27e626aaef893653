/*
 * One product in the pair guide list: name and icon in the list, and the title, subtitle and
 * picture of its "turn it on" page.
 */
package com.wellelio.nutapp.entity;

public class PairGuideItem {
    public String name;
    public int iconRes;
    public String title;
    public String subtitle;
    public int imageResId;
}
