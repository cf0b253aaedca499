/*
 * Organisation data for ActiveDeviceRequest: just a name.
 */
package app.model.entity;

public class OrgInfo {
    private String orgName;

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
}
