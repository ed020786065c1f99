/* Stand-in for the Kingdee Cosmic platform's OrmLocaleValue: the value a multilang field holds (a LocaleString). */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }
}
