/* Stand-in for the Kingdee Cosmic platform's DBRoute: the database a statement runs on; the stand-in has one database for every route. */
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
