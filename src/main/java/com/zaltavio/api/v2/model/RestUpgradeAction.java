/*
 * Data object returned for an application's upgrade check. It echoes the device type, gives the
 * action to take and the current version, and carries a link for the upgrade.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

@Documented(description = "Response to an application request for an upgrade check.", name = "upgradeAction")
public class RestUpgradeAction {

    /**
     * NONE, FORCE and RECOMMEND are the only values an upgradeAction field can hold.
     */
    public enum UpgradeActionType {
        NONE, FORCE, RECOMMEND;
    }
    
    @ApiField("Echo of the device information this upgrade action is for.")
    public RestDevice.DeviceType deviceType;
    
    @ApiField("The recommended action to take for upgrade.")
    public UpgradeActionType upgradeAction;
    
    @ApiField("The current version of the app.")
    public String currentVersion;
    
    @ApiField("A link to the upgrade package/app store.")
    public String link;
    
}
