// Part of the stand-in host: the in-memory store that stands in for the platform's database.
// Records are held per entity as plain values (a reference as its id, an entry as a list of row
// maps) and handed out as fresh DynamicObjects, so a record changes only when it is saved. It
// evaluates QFilters (dotted paths through references and entries), select lists with aliases,
// order by and top, keeps the data file's sections (user, perm, coderule, param) and the state
// of the service stand-ins, and runs raw SQL on an in-memory H2 database, where a saved chart
// style's card entries (chartstyleentry) are also rows of t_homs_chartstyleentry. The app's preset
// records (metadata/preset.json) are loaded first, and again on each reset.
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final long FIRST_ID = 2_000_000_000_000_000_001L;
    private static final String SQL_URL = "jdbc:h2:mem:homs;DB_CLOSE_DELAY=-1";

    private static final Map<String, LinkedHashMap<Long, Map<String, Object>>> RECORDS = new HashMap<>();
    private static final Map<String, JSONObject> SECTIONS = new HashMap<>();
    private static final Map<String, Object> STATE = new HashMap<>();
    private static final Set<DynamicObject> PARTIAL = Collections.newSetFromMap(new WeakHashMap<>());
    private static long nextId = FIRST_ID;

    static {
        loadData(Metadata.preset());
    }

    private Store() {
    }

    /** Empties the store, the data file's sections, the services' state and the SQL tables; loads the presets. */
    public static synchronized void reset() {
        RECORDS.clear();
        SECTIONS.clear();
        STATE.clear();
        nextId = FIRST_ID;
        sqlUpdate("DROP ALL OBJECTS");
        loadData(Metadata.preset());
    }

    public static synchronized long genLongId() {
        return nextId++;
    }

    /** A section of the data files loaded (user, perm, coderule, param), or null. */
    public static JSONObject section(String name) {
        return SECTIONS.get(name);
    }

    /** State kept by a service stand-in until the next reset. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T state(String key, Supplier<T> init) {
        return (T) STATE.computeIfAbsent(key, k -> init.get());
    }

    private static LinkedHashMap<Long, Map<String, Object>> records(String entity) {
        return RECORDS.computeIfAbsent(Metadata.table(entity), k -> new LinkedHashMap<>());
    }

    // ---- records

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(Metadata.entityType(entity));
    }

    /** Stores the record (a new id when it has none) and returns its id. */
    public static synchronized long save(DynamicObject record) {
        long id = Values.toLong(record.getPkValue());
        if (id == 0L) {
            id = genLongId();
            record.set("id", id);
        }
        Map<String, Object> plain = plainRecord(record);
        plain.keySet().removeAll(Metadata.unstored(record.getDataEntityType().getName()));
        Map<String, Object> stored = records(record.getDataEntityType().getName()).get(id);
        if (stored != null && PARTIAL.contains(record)) {
            stored.putAll(plain);
        } else {
            stored = plain;
            records(record.getDataEntityType().getName()).put(id, stored);
        }
        if ("homs_chartstyle".equals(Metadata.table(record.getDataEntityType().getName()))) {
            saveChartStyleEntries(id, stored.get("chartstyleentry"));
        }
        return id;
    }

    /** A chart style's card entries are also rows of their table, which raw SQL reads. */
    private static void saveChartStyleEntries(long id, Object rows) {
        sqlUpdate("CREATE TABLE IF NOT EXISTS t_homs_chartstyleentry (fid BIGINT, fcardstyleid BIGINT)");
        sqlUpdate("DELETE FROM t_homs_chartstyleentry WHERE fid = ?", id);
        for (Object row : rows instanceof List ? (List<?>) rows : new ArrayList<>()) {
            sqlUpdate("INSERT INTO t_homs_chartstyleentry (fid, fcardstyleid) VALUES (?, ?)", id,
                    ((Map<?, ?>) row).get("cardstyle"));
        }
    }

    public static synchronized boolean delete(String entity, Object id) {
        if ("homs_chartstyle".equals(Metadata.table(entity))) {
            saveChartStyleEntries(Values.toLong(id), null);
        }
        return records(entity).remove(Values.toLong(id)) != null;
    }

    /** A stored record, other than this one, whose base-data field or entry row field holds its id, or null. */
    public static synchronized DynamicObject referrer(String entity, Object id) {
        for (Map.Entry<String, LinkedHashMap<Long, Map<String, Object>>> table : RECORDS.entrySet()) {
            for (Map.Entry<Long, Map<String, Object>> stored : table.getValue().entrySet()) {
                boolean self = table.getKey().equals(Metadata.table(entity)) && stored.getKey() == Values.toLong(id);
                if (!self && refers(Metadata.entityType(table.getKey()), stored.getValue(), entity, Values.toLong(id))) {
                    return record(table.getKey(), stored.getValue());
                }
            }
        }
        return null;
    }

    private static boolean refers(DynamicObjectType type, Map<?, ?> values, String entity, long id) {
        for (IDataEntityProperty property : type.getProperties()) {
            List<Object> value = Values.toList(values.get(property.getName()));
            if (property instanceof EntryProp && value.stream()
                    .anyMatch(row -> refers(((EntryProp) property).getItemType(), (Map<?, ?>) row, entity, id))) {
                return true;
            }
            if (property instanceof IBasedataField && Metadata.table(((IBasedataField) property).getBaseEntityId())
                    .equals(Metadata.table(entity)) && value.stream().anyMatch(v -> Values.toLong(v) == id)) {
                return true;
            }
        }
        return false;
    }

    public static synchronized boolean exists(String entity, Object id) {
        return records(entity).containsKey(Values.toLong(id));
    }

    /** The referenced record, or null when it is missing. */
    public static synchronized DynamicObject loadReference(String entity, Object id) {
        Map<String, Object> stored = records(entity).get(Values.toLong(id));
        return stored == null ? null : record(entity, stored);
    }

    /** Whole records that pass the filters, ordered, at most top of them (top <= 0: all). */
    public static synchronized DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> stored : new ArrayList<>(records(entity).values())) {
            DynamicObject row = record(entity, stored);
            if (matchesAll(row, filters)) {
                rows.add(row);
            }
        }
        sort(rows, orderBy);
        if (top > 0 && rows.size() > top) {
            rows = rows.subList(0, top);
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /**
     * Records as load gives them with only the selected fields (a path's first name) and the id; "*":
     * whole. Saved, such a record changes only the fields it holds.
     */
    public static synchronized DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy,
            int top) {
        DynamicObject[] records = load(entity, filters, orderBy, top);
        List<String[]> selected = selectList(fields);
        if (!selected.isEmpty()) {
            Set<String> names = selected.stream().map(field -> field[0].split("\\.")[0]).collect(Collectors.toSet());
            names.add("id");
            Arrays.stream(records).forEach(record -> record.keySet().retainAll(names));
            PARTIAL.addAll(Arrays.asList(records));
        }
        return records;
    }

    /** Query rows: the selected fields (path [alias]) of the records that pass the filters. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy,
            int top) {
        DynamicObject[] records = load(entity, filters, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        List<String[]> selected = selectList(fields);
        for (DynamicObject record : records) {
            DynamicObject row = rows.addNew();
            for (String[] field : selected) {
                List<Object> found = pathValues(record, field[0]);
                Object value = found.isEmpty() ? null : found.get(0);
                row.set(field[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return rows;
    }

    /** "id, orgteam.name name, number as no" -> [path, alias] pairs; "*" or empty: all fields. */
    private static List<String[]> selectList(String fields) {
        List<String[]> selected = new ArrayList<>();
        String text = fields == null ? "" : fields.trim();
        if (text.isEmpty() || "*".equals(text)) {
            return selected;
        }
        for (String field : text.split(",")) {
            String[] parts = field.trim().split("\\s+");
            String alias = parts[parts.length - 1];
            selected.add(new String[] {parts[0], alias});
        }
        return selected;
    }

    private static DynamicObject record(String entity, Map<String, Object> stored) {
        DynamicObject record = newObject(entity);
        stored.forEach((name, value) -> record.set(name, copy(value)));
        return record;
    }

    private static Object copy(Object value) {
        if (value instanceof LocaleString) {
            LocaleString text = new LocaleString();
            text.putAll((LocaleString) value);
            return text;
        }
        if (value instanceof Map) {
            return new LinkedHashMap<>((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(Store::copy).collect(Collectors.toList());
        }
        return value;
    }

    /** The record as the store holds it: references by id, entries as row maps. */
    public static Map<String, Object> plainRecord(DynamicObject record) {
        Map<String, Object> stored = new LinkedHashMap<>();
        for (String name : record.keySet()) {
            Object value = record.getStored(name);
            if (value instanceof MulBasedataDynamicObjectCollection) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    ids.add(Values.toLong(row.getStored("fbasedataid")));
                }
                value = ids;
            } else if (value instanceof DynamicObjectCollection) {
                value = ((DynamicObjectCollection) value).stream().map(Store::plainRecord).collect(Collectors.toList());
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else {
                value = copy(value);
            }
            stored.put(name, value);
        }
        return stored;
    }

    // ---- filters

    public static boolean matchesAll(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !matches(row, filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean matches(DynamicObject row, QFilter filter) {
        boolean result = test(row, filter.getProperty(), filter.getCP(), filter.getValue());
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            boolean next = matches(row, nest.getFilter());
            result = "or".equals(nest.getOp()) ? result || next : result && next;
        }
        return result;
    }

    private static boolean test(DynamicObject row, String property, String cp, Object value) {
        String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        // A number in the property place is a literal: new QFilter("1", "=", 1) is always true.
        List<Object> found = property.matches("-?\\d+") ? Arrays.asList((Object) property) : pathValues(row, property);
        switch (op) {
            case "!=":
            case "<>":
                return !anyMatch(found, "=", value);
            case "not in":
                return !anyMatch(found, "in", value);
            // A null value passes not like here, because like fails on a null text and the result
            // is then negated; in a SQL database NULL NOT LIKE x is unknown, so such a row is left
            // out.
            case "not like":
                return !anyMatch(found, "like", value);
            case "is not null":
                return !anyMatch(found, "is null", value);
            default:
                return anyMatch(found, op, value);
        }
    }

    private static boolean anyMatch(List<Object> found, String op, Object value) {
        for (Object item : found) {
            if (compare(item, op, value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean compare(Object item, String op, Object value) {
        switch (op) {
            case "=":
                return value != null && Values.same(item, value);
            case ">":
                return item != null && Values.compare(item, value) > 0;
            case ">=":
                return item != null && Values.compare(item, value) >= 0;
            case "<":
                return item != null && Values.compare(item, value) < 0;
            case "<=":
                return item != null && Values.compare(item, value) <= 0;
            case "in":
                for (Object candidate : Values.toList(value)) {
                    if (Values.same(item, candidate)) {
                        return true;
                    }
                }
                return false;
            case "like":
                String text = Values.toStr(Values.plain(item));
                return text != null && likePattern(Values.toStr(value)).matcher(text).matches();
            case "is null":
                Object plain = Values.plain(item);
                // An empty string counts as null here; in standard SQL and in H2 an empty string
                // is not NULL, so IS NULL does not match it there.
                return plain == null || "".equals(plain);
            default:
                throw new UnsupportedOperationException("compare operator not supported: " + op);
        }
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /** The values at a dotted path, through references, entries and multi-select rows. */
    public static List<Object> pathValues(Object from, String path) {
        List<Object> out = new ArrayList<>();
        collect(from, path.split("\\."), 0, out);
        return out;
    }

    private static void collect(Object current, String[] segments, int index, List<Object> out) {
        if (index == segments.length || current == null) {
            out.add(current);
            return;
        }
        if (current instanceof Collection) {
            for (Object item : (Collection<?>) current) {
                collect(item, segments, index, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            // A reference held as its id: "org.id" is that id.
            out.add("id".equals(segments[index]) && index == segments.length - 1 ? current : null);
            return;
        }
        DynamicObject record = (DynamicObject) current;
        String rest = String.join(".", Arrays.copyOfRange(segments, index, segments.length));
        if (rest.contains(".") && record.keySet().contains(rest)) {
            out.add(record.get(rest));
            return;
        }
        Object next = record.get(segments[index]);
        int last = segments.length - 1;
        if (next == null && (index == last || index == last - 1 && "id".equals(segments[last]))) {
            // A reference whose record is missing still holds its id, as a column would.
            out.add(record.getStored(segments[index]));
            return;
        }
        if (next instanceof Collection && ((Collection<?>) next).isEmpty()) {
            out.add(null);
            return;
        }
        collect(next, segments, index + 1, out);
    }

    private static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = words[0];
            Comparator<DynamicObject> next = (a, b) -> Values.compare(first(a, path), first(b, path));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        rows.sort(order);
    }

    private static Object first(DynamicObject row, String path) {
        List<Object> found = pathValues(row, path);
        return found.isEmpty() ? null : found.get(0);
    }

    // ---- data files

    /** Loads a data file: entity sections, "table" (SQL tables), user, perm, coderule, param. */
    public static void loadFile(Path file) throws IOException {
        loadData(JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
    }

    private static void loadData(JSONObject data) {
        for (Map.Entry<String, Object> section : data.entrySet()) {
            String name = section.getKey();
            if ("table".equals(name)) {
                JSONObject tables = (JSONObject) section.getValue();
                tables.forEach((table, rows) -> loadTable(table, (JSONArray) rows));
            } else if ("user".equals(name) || "perm".equals(name)) {
                SECTIONS.put(name, (JSONObject) section.getValue());
            } else if ("coderule".equals(name) || "param".equals(name)) {
                SECTIONS.computeIfAbsent(name, k -> new JSONObject()).putAll((JSONObject) section.getValue());
            } else {
                for (Object item : (JSONArray) section.getValue()) {
                    DynamicObject record = newObject(name);
                    ((JSONObject) item).forEach(record::set);
                    save(record);
                }
            }
        }
    }

    // ---- raw SQL on H2

    private static Connection connection() throws SQLException {
        return DriverManager.getConnection(SQL_URL, "sa", "");
    }

    private static void sqlUpdate(String sql, Object... params) {
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void loadTable(String table, JSONArray rows) {
        Set<String> columns = new LinkedHashSet<>();
        Map<String, String> types = new HashMap<>();
        for (Object row : rows) {
            ((JSONObject) row).forEach((column, value) -> {
                columns.add(column);
                if (value != null) {
                    types.putIfAbsent(column, value instanceof Number
                            ? (value instanceof Integer || value instanceof Long ? "BIGINT" : "DECIMAL(30,10)")
                            : value instanceof Boolean ? "BOOLEAN" : "VARCHAR(4000)");
                }
            });
        }
        String definition = columns.stream().map(c -> c + " " + types.getOrDefault(c, "VARCHAR(4000)"))
                .collect(Collectors.joining(", "));
        sqlUpdate("CREATE TABLE IF NOT EXISTS " + table + " (" + definition + ")");
        String insert = "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                + columns.stream().map(c -> "?").collect(Collectors.joining(", ")) + ")";
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(insert)) {
            for (Object row : rows) {
                int i = 1;
                for (String column : columns) {
                    statement.setObject(i++, ((JSONObject) row).get(column));
                }
                statement.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a SELECT with parameters; rows as column (lower case) -> value. */
    public static List<Map<String, Object>> sqlQuery(String sql, Object[] params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
            }
            try (ResultSet result = statement.executeQuery()) {
                ResultSetMetaData meta = result.getMetaData();
                while (result.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i).toLowerCase(), result.getObject(i));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }
}
