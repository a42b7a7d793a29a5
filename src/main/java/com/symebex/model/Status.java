package com.symebex.model;

/**
 * A group the trips are shared in: a Facebook group, or the public pseudo-group (code "0").
 * The detail is the URL of the group's image.
 */
public class Status {
    public static final Status DEFAULT = new Status();

    static {
        DEFAULT.setCode("0");
    }

    private String code;
    private String label;
    private String detail;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public boolean isCodeZero() {
        return "0".equals(code);
    }
}
