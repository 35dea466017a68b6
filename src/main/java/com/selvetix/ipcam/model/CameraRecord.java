/*
 * Holds one saved camera's settings and state as a Sugar ORM record: address, HTTP and RTSP ports,
 * login, FTP settings, channel count, model name, title, MAC, sort position, creation time,
 * channel sequence string, and stream and push flags. Extending SugarRecord lets Sugar ORM save,
 * load and delete instances as table rows with a generated id. Implementing Serializable lets a
 * whole record travel in an Intent or Bundle. Nothing is checked or converted: each getter returns
 * its field and each setter overwrites it.
 */
package com.selvetix.ipcam.model;

import com.orm.SugarRecord;

import java.io.Serializable;

public class CameraRecord extends SugarRecord implements Serializable {

    /**
     * These first fields are package-private, unlike those from isOnline down, so other classes in
     * this package can read and write them directly, without the accessors.
     */
    String name;
    String hostName;
    /**
     * Both ports are plain ints that stay 0 on a new record until their setters run.
     */
    int httpPort;
    int rtspPort;
    String userAccount;
    String userPassword;
    /**
     * Read and written through isOverHttp and setOverHttp; false on a new record.
     */
    boolean isOverHttp;
    String ftpUrl;
    String ftpAccount;
    String ftpPassword;
    /**
     * Sugar ORM stores this like the other fields, so after a load it holds whatever value was
     * last saved.
     */
    private boolean isOnline;
    private int totalChannel;
    /**
     * Keeps its upper-case spelling in getHD_MAX and setHD_MAX.
     */
    private String HD_MAX;
    private String modelName;
    private String mainTitle;
    private String mac;
    private int sortId; // for sorting
    /**
     * A long that is 0 on a new record until setmCreateTime runs.
     */
    private long mCreateTime;
    private String mChannelSequence;
    private boolean isSecondaryStream;
    private boolean isPushOn;
    /**
     * Read and written through getAlarmout_num and setAlarmout_num; 0 by default.
     */
    private int alarmout_num;
    public String getHD_MAX() {
        return HD_MAX;
    }

    public void setHD_MAX(String HD_MAX) {
        this.HD_MAX = HD_MAX;
    }

    public String getFtpAccount() {
        return ftpAccount;
    }

    public String getFtpPassword() {
        return ftpPassword;
    }

    public String getFtpUrl() {
        return ftpUrl;
    }

    public String getHostName() {
        return hostName;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public String getName() {
        return name;
    }

    public int getRtspPort() {
        return rtspPort;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setFtpAccount(String ftpAccount) {
        this.ftpAccount = ftpAccount;
    }

    public void setFtpPassword(String ftpPassword) {
        this.ftpPassword = ftpPassword;
    }

    public void setFtpUrl(String ftpUrl) {
        this.ftpUrl = ftpUrl;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRtspPort(int rtspPort) {
        this.rtspPort = rtspPort;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public boolean isOverHttp() {
        return isOverHttp;
    }

    public void setOverHttp(boolean overHttp) {
        isOverHttp = overHttp;
    }

    public int getTotalChannel() {
        return totalChannel;
    }

    public void setTotalChannel(int totalChannel) {
        this.totalChannel = totalChannel;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public void setMainTitle(String mainTitle) {
        this.mainTitle = mainTitle;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getSortId() {
        return sortId;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    /**
     * The accessor names keep the field's m prefix. Sugar ORM builds its columns from the field
     * names, not the accessors, so renaming a field changes its stored column.
     */
    public long getmCreateTime() {
        return mCreateTime;
    }

    public void setmCreateTime(long mCreateTime) {
        this.mCreateTime = mCreateTime;
    }

    public String getmChannelSequence() {
        return mChannelSequence;
    }

    public void setmChannelSequence(String mChannelSequence) {
        this.mChannelSequence = mChannelSequence;
    }

    public boolean isSecondaryStream() {
        return isSecondaryStream;
    }

    public void setSecondaryStream(boolean secondaryStream) {
        isSecondaryStream = secondaryStream;
    }

    public boolean isPushOn() {
        return isPushOn;
    }

    public void setPushOn(boolean pushOn) {
        isPushOn = pushOn;
    }

    public int getAlarmout_num() {
        return alarmout_num;
    }

    public void setAlarmout_num(int alarmout_num) {
        this.alarmout_num = alarmout_num;
    }
}
