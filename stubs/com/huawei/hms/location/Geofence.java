/*
 * Stand-in for com.huawei.hms.location.Geofence (Huawei HMS Core is not served by any registry):
 * a round area with an id and the conversions (1 enter, 2 exit) it reports.
 */
package com.huawei.hms.location;

public interface Geofence {
    String getUniqueId();

    class Builder {
        private String uniqueId;
        private long validContinueTime = -1L;
        private double latitude;
        private double longitude;
        private float radius;
        private int conversions;

        public Builder setUniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        public Builder setValidContinueTime(long validContinueTime) {
            this.validContinueTime = validContinueTime;
            return this;
        }

        public Builder setRoundArea(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setConversions(int conversions) {
            this.conversions = conversions;
            return this;
        }

        public Geofence build() {
            if (uniqueId == null || radius <= 0) {
                throw new IllegalArgumentException("Geofence needs a unique id and a radius.");
            }
            // Only the id survives into the built fence. The area, conversions and valid time set
            // above are dropped, unlike HMS, which watches that area.
            final String id = uniqueId;
            return new Geofence() {
                @Override
                public String getUniqueId() {
                    return id;
                }
            };
        }
    }
}
