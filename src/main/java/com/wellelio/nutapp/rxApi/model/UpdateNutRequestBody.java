/*
 * A nut to bind or update on the server, under the names the server's nut lists use.
 */
package com.wellelio.nutapp.rxApi.model;

import com.wellelio.nutapp.db.entity.Nut;

/**
 * Several fields are named for the server rather than for Nut: uuid becomes articleUuid, imageUrl
 * becomes avatar, firmwareVersion and hardwareVersion become firmware and hardware.
 */
public class UpdateNutRequestBody {
    public final String articleUuid;
    public final String tagId;
    public final String deviceId;
    public final int productId;
    public final String name;
    public final String category;
    public final String avatar;
    public final String firmware;
    public final String hardware;
    public final int state;
    public final long updateTime;

    /**
     * Reads each value once, so later edits to the Nut do not reach this body.
     */
    public UpdateNutRequestBody(Nut nut) {
        articleUuid = nut.uuid;
        tagId = nut.tagId;
        deviceId = nut.deviceId;
        productId = nut.productId;
        name = nut.name;
        category = nut.category;
        avatar = nut.imageUrl;
        firmware = nut.firmwareVersion;
        hardware = nut.hardwareVersion;
        state = nut.state;
        updateTime = nut.updateTime;
    }
}
