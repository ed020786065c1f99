/*
 * Stand-in for the Kingdee Cosmic platform's QFilter: a condition "property cp value" with conditions nested by
 * and/or (which change this filter and return it). The store evaluates it (kd.bos.orm.ORM) from left to right:
 * ((this op1 f1) op2 f2) ..., each nested filter with its own nests. toString() writes it with AND/OR;
 * toSerializedString() is the Base64 of its Java serialization.
 */
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        return nest("AND", filter);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        return nest("OR", filter);
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    private QFilter nest(String op, QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(this, op, filter));
        }
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The nested filters in order; with includeChildren also the nests of nested filters (each after its owner). */
    public List<QFilterNest> getNests(boolean includeChildren) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            if (includeChildren) {
                all.addAll(nest.getFilter().getNests(true));
            }
        }
        return all;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String toSerializedString() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new IllegalStateException("QFilter " + this + " cannot be serialized", e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static QFilter fromSerializedString(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("not a serialized QFilter: " + text, e);
        }
    }

    @Override
    public String toString() {
        String s = property + " " + cp + " " + text(value);
        String lastOp = null;
        for (QFilterNest nest : nests) {
            if (lastOp != null && !lastOp.equals(nest.getOp())) {
                s = "(" + s + ")";
            }
            QFilter f = nest.getFilter();
            s += " " + nest.getOp() + " " + (f.nests.isEmpty() ? f.toString() : "(" + f + ")");
            lastOp = nest.getOp();
        }
        return s;
    }

    private static String text(Object v) {
        if (v instanceof Collection) {
            v = ((Collection<?>) v).toArray();
        }
        if (v != null && v.getClass().isArray()) {
            StringJoiner list = new StringJoiner(",", "(", ")");
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(text(Array.get(v, i)));
            }
            return list.toString();
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        return v instanceof String || v instanceof Character ? "'" + v + "'" : String.valueOf(v);
    }

    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final QFilter parent;
        private final String op;
        private final QFilter filter;

        QFilterNest(QFilter parent, String op, QFilter filter) {
            this.parent = parent;
            this.op = op;
            this.filter = filter;
        }

        public QFilter getParent() {
            return parent;
        }

        /** "AND" or "OR". */
        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
