/*
 * Holds one binding of a user to a device by MAC, with the device's name and a string of its main
 * functions.
 */
package com.galdarix.internet.conditioner.app.bean;

public class DevUserBoundInfo extends Base {
    public String userId;
    public String mac;
    public String devName;
    public String mainFuncStr;

    public DevUserBoundInfo(){}

    public DevUserBoundInfo(String userId, String mac, String devName) {
        super();
        this.userId = userId;
        this.mac = mac;
        this.devName = devName;
    }

    @Override
    public String toString() {
        return "DevUserBoundInfo [userId=" + userId + ", mac=" + mac + ", devName=" + devName + "]";
    }

    /**
     * Substring test on mainFuncStr, which must be set first.
     */
    public boolean containsFun(String fun) {
        return mainFuncStr.contains(fun);
    }
}
