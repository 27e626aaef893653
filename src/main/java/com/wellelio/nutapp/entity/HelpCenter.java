/*
 * One entry of the help index: its title and the address of its markdown page.
 */
package com.wellelio.nutapp.entity;

public class HelpCenter {
    public String title;
    public String url;
}
