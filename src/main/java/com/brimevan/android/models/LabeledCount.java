/*
 * An immutable pair of a label and a count. toString returns only the label, so the object shows
 * as its label wherever it is turned into text.
 */
package com.brimevan.android.models;

public class LabeledCount {

    private String label;
    private Integer count;

    public LabeledCount(String label, Integer count) {
        this.label = label;
        this.count = count;
    }

    public String getLabel() {
        return label;
    }

    public Integer getCount() {
        return count;
    }

    @Override
    public String toString() {
        return label;
    }
}
