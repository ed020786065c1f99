// Stand-in for the Kingdee Cosmic platform's filter panel context: the conditions of the common filters as they
// stand (kd.bos.mvc.list.ListView#clientQueryFilters) and of the fast filter (the stand-in has none).
package kd.bos.filter;

import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class FilterContainerContext {

    private final FilterParameter clientQueryFilterParameter = new FilterParameter();
    private final FilterParameter fastQueryFilterParameter = new FilterParameter();

    public FilterContainerContext(List<QFilter> clientQueryFilters) {
        clientQueryFilterParameter.setQFilters(clientQueryFilters);
    }

    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public FilterParameter getFastQueryFilterParameter() {
        return fastQueryFilterParameter;
    }
}
