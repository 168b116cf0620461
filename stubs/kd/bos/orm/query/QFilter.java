// Stand-in for the platform's query filter: property, compare operator and value, with nested
// filters joined by and / or. and() and or() change this filter and return it. The stand-in store
// (host.Store) evaluates it.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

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
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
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

    public List<QFilterNest> getNests(boolean recursive) {
        return nests;
    }

    public String toCurrentString() {
        return toString();
    }

    @Override
    public String toString() {
        Object shown = value;
        if (value != null && value.getClass().isArray()) {
            shown = host.Values.toList(value);
        }
        StringBuilder text = new StringBuilder(property + " " + cp + (value == null ? "" : " " + shown));
        for (QFilterNest nest : nests) {
            text.append(" ").append(nest.getOp()).append(" (").append(nest.getFilter()).append(")");
        }
        return text.toString();
    }

    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
