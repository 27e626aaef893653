/*
 * Holds a field name with a count and a percent; toString renders all three on one line.
 */
package com.wellelio.nutapp.db.entity;

public class PercentResult {

    public String fieldName;

    public int count;

    public int percent;

    @Override
    public String toString() {
        return "Percent {" +
                "field='" + fieldName + '\'' +
                ", count=" + count +
                ", percent=" + percent +
                '}';
    }
}
