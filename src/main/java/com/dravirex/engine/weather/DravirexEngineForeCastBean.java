/*
 * Holds one forecast entry as four strings: an icon code, the maximum and minimum temperature, and
 * a day name. Each value can be read and replaced through its getter and setter.
 */
package com.dravirex.engine.weather;

public class DravirexEngineForeCastBean {
    private String iconCode;
    private String tempMax;
    private String tempMin;
    private String dayname;

    /**
     * The icon code is upper-cased here, so a null icon code throws a NullPointerException; the
     * other three values are stored as passed.
     */
    public DravirexEngineForeCastBean(String iconLletter, String tempMax, String tempMin, String dayName) {
        super();
        this.iconCode = iconLletter.toUpperCase();
        this.tempMax = tempMax;
        this.tempMin = tempMin;
        this.dayname = dayName;
    }

    public String getIconCode() {
        return iconCode;
    }

    /**
     * Stores the code as given, without the upper-casing the constructor applies.
     */
    public void setIconCode(String iconLletter) {
        this.iconCode = iconLletter;
    }

    public String getTempMax() {
        return tempMax;
    }

    public void setTempMax(String tempMax) {
        this.tempMax = tempMax;
    }

    public String getTempMin() {
        return tempMin;
    }

    public void setTempMin(String tempMin) {
        this.tempMin = tempMin;
    }

    public String getDayname() {
        return dayname;
    }

    public void setDayname(String dayname) {
        this.dayname = dayname;
    }
}
