/*
 * Plain mutable holder for an alert's name, description, identifier and the identifier of the
 * business it belongs to. All four values are strings, start as null, and are stored and returned
 * exactly as given, with no parsing or checks.
 */
package com.zaltavio.model;

public class Alert {
    private String alertName;
    private String alertDesc;
    private String alertId;
    private String businessId;

    public void setAlertName(String alertName) {
        this.alertName = alertName;
    }

    public String getAlertName() {
        return alertName;
    }

    public void setAlertDesc(String alertDesc) {
        this.alertDesc = alertDesc;
    }

    public String getAlertDesc() {
        return alertDesc;
    }

    public void setAlertId(String alertId) {
        this.alertId = alertId;
    }

    public String getAlertId() {
        return alertId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

}
