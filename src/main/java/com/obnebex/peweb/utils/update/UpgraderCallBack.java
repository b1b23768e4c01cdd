/*
 * Event holding the parsed upgrade data and the requesting screen's code. These stay null and 0
 * when no data was found.
 */
package com.obnebex.peweb.utils.update;

public class UpgraderCallBack {
    public static final int HOME_ACTIVITY = 1;
    public static final int SETTING_ACTIVITY = 2;

    private Upgrader upgrader;

    private int where;


    public Upgrader getUpgrader() {
        return upgrader;
    }

    public void setUpgrader(Upgrader upgrader) {
        this.upgrader = upgrader;
    }

    public int getWhere() {
        return where;
    }

    public void setWhere(int where) {
        this.where = where;
    }
}
