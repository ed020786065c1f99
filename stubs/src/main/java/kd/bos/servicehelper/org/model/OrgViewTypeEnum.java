// Stand-in for the Kingdee Cosmic platform's OrgViewTypeEnum: org view types; IS_ORGUNIT is the administrative
// org view "01".
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {

    IS_ORGUNIT("01");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
