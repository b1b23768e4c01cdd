/*
 * Data holder for one update offer: version code, update time, change log, status and download
 * URL, each with a plain getter and setter.
 */
package com.obnebex.peweb.utils.update;

public class Upgrader {

    private int versionCode;
    private String updateTime;
    private String changeLog;
    /**
     * MainActivityTest expects status 1 to be offered only past the stored check gap, and any
     * other status on every check.
     */
    private int appStatus;
    private String appUrl;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getChangeLog() {
        return changeLog;
    }

    public void setChangeLog(String changeLog) {
        this.changeLog = changeLog;
    }

    public int getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }
}
