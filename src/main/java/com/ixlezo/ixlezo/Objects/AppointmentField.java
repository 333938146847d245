/*
 * Holds one appointment field's name, numeric id, display name and two flags. Each value is set
 * only in the constructor and read through a getter, and there are no setters, so an instance does
 * not change after creation.
 */
package com.ixlezo.ixlezo.Objects;

public class AppointmentField {

    private String fieldName;
    private int id;
    private String displayName;
    private boolean required;
    private boolean show;

    public AppointmentField(String fieldName, int id, String displayName, boolean required, boolean show) {
        this.fieldName = fieldName;
        this.id = id;
        this.displayName = displayName;
        this.required = required;
        this.show = show;
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public int getId() {
        return this.id;
    }

    public boolean getRequired() {
        return this.required;
    }

    public boolean getShow() {
        return this.show;
    }

}
