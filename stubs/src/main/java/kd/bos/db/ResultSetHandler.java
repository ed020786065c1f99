/* Stand-in for the Kingdee Cosmic platform's ResultSetHandler: turns the result of DB.query into the caller's value. */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
