/*
 * The latest firmware of a product: its version (a whole number as text), download address and
 * release notes, and once downloaded the local file.
 */
package com.wellelio.nutapp.entity;

import com.google.gson.annotations.SerializedName;

public class Firmware {
    @SerializedName("version")
    public String version;

    @SerializedName("url")
    public String url;

    @SerializedName("description")
    public String description;

    @SerializedName("localPath")
    public String localPath;
}
