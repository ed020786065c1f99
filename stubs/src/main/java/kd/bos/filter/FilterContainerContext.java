// Stand-in for the Kingdee Cosmic platform's filter panel context: the conditions of the common filters as they
// stand (kd.bos.mvc.list.ListView#clientQueryFilters) and of the fast filter ("1" = "FIELD#TEXT").
package kd.bos.filter;

import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class FilterContainerContext {

    private final FilterParameter clientQueryFilterParameter = new FilterParameter();
    private final FilterParameter fastQueryFilterParameter = new FilterParameter();

    public FilterContainerContext(List<QFilter> clientQueryFilters, List<QFilter> fastQueryFilters) {
        clientQueryFilterParameter.setQFilters(clientQueryFilters);
        fastQueryFilterParameter.setQFilters(fastQueryFilters);
    }

    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public FilterParameter getFastQueryFilterParameter() {
        return fastQueryFilterParameter;
    }
}
