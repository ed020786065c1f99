/*
 * Defines the week choices of the workhours list; each constant carries the string stored in the
 * page cache under "week".
 */
package kd.pccs.placs.business.model;

/**
 * 工时列表常量
 */
public class WorkhoursListConstant {

    /**
     * 工时列表所选的周，值存入页面缓存 "week"
     */
    public enum WeekParam {

        LASTWEEK("lastweek"),
        THISWEEK("thisweek"),
        NEXTWEEK("nextweek");

        private final String value;

        WeekParam(String value) {
            this.value = value;
        }

        /**
         * Returns the cache value, for example "thisweek" for THISWEEK.
         */
        public String getValue() {
            return value;
        }
    }

    private WorkhoursListConstant() {
    }
}
