// Part of the stand-in host: reads the form metadata in src/main/resources/metadata (forms.json:
// form id -> kind, plug-ins, list, fields whose type matters, labels, defaults, controls; apps.json: app menus;
// preset.json: the app's preset records) and builds the entity types the store and the models use.
package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

public final class Metadata {

    private static final JSONObject FORMS = read("metadata/forms.json");
    private static final JSONObject APPS = read("metadata/apps.json");
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Metadata() {
    }

    private static JSONObject read(String resource) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return new JSONObject();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            return JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    /** The app's preset records (metadata/preset.json), read afresh: a data file's sections. */
    public static JSONObject preset() {
        return read("metadata/preset.json");
    }

    /** The metadata of a form or entity, or null when it has none. */
    public static JSONObject form(String formId) {
        return formId == null ? null : FORMS.getJSONObject(formId);
    }

    /** dynamic, bill or base; an entity without a kind is base data. */
    public static String kind(String formId) {
        JSONObject form = form(formId);
        return form == null ? "dynamic" : form.getString("kind") == null ? "base" : form.getString("kind");
    }

    /** The plug-in class names of the form, or of its list when {@code list} is set. */
    public static List<String> plugins(String formId, boolean list) {
        JSONObject form = form(formId);
        JSONObject section = form == null ? null : list ? form.getJSONObject("list") : form;
        List<String> names = new ArrayList<>();
        JSONArray plugins = section == null ? null : section.getJSONArray("plugins");
        if (plugins != null) {
            for (Object name : plugins) {
                names.add(String.valueOf(name));
            }
        }
        return names;
    }

    /** The list section of an entity: tree, columns, filter columns. */
    public static JSONObject list(String formId) {
        JSONObject form = form(formId);
        JSONObject list = form == null ? null : form.getJSONObject("list");
        return list == null ? new JSONObject() : list;
    }

    /** The fixed filters of an entity's list ("where": [[field, compare, value], ...]). */
    public static List<QFilter> where(String formId) {
        List<QFilter> filters = new ArrayList<>();
        JSONArray where = list(formId).getJSONArray("where");
        if (where != null) {
            for (int i = 0; i < where.size(); i++) {
                JSONArray filter = where.getJSONArray(i);
                filters.add(new QFilter(filter.getString(0), filter.getString(1), filter.get(2)));
            }
        }
        return filters;
    }

    /** The values a new record of the form holds ("defaults": field -> value). */
    public static JSONObject defaults(String formId) {
        JSONObject form = form(formId);
        JSONObject defaults = form == null ? null : form.getJSONObject("defaults");
        return defaults == null ? new JSONObject() : defaults;
    }

    /** The store table of an entity: entities that name the same table share its records. */
    public static String table(String entity) {
        JSONObject form = form(entity);
        return form == null || form.getString("table") == null ? entity : form.getString("table");
    }

    /** The type a control of the form is created as, from the form's "controls" section. */
    public static String controlType(String formId, String key) {
        JSONObject form = form(formId);
        JSONObject controls = form == null ? null : form.getJSONObject("controls");
        return controls == null ? null : controls.getString(key);
    }

    /** The step titles of a wizard control of the form, from its "steps" section (key -> titles). */
    public static List<String> steps(String formId, String key) {
        JSONObject form = form(formId);
        JSONObject steps = form == null ? null : form.getJSONObject("steps");
        List<String> titles = new ArrayList<>();
        if (steps != null && steps.getJSONArray(key) != null) {
            steps.getJSONArray(key).forEach(title -> titles.add(String.valueOf(title)));
        }
        return titles;
    }

    /** The type of an operation of the form ("ops": key -> type); the key itself when not given. */
    public static String operationType(String formId, String operateKey) {
        JSONObject form = form(formId);
        JSONObject ops = form == null ? null : form.getJSONObject("ops");
        return ops == null || ops.getString(operateKey) == null ? operateKey : ops.getString(operateKey);
    }

    /** The fields a record of the form does not store ("unstored"): entries its code fills on each load. */
    public static List<String> unstored(String formId) {
        JSONObject form = form(formId);
        JSONArray fields = form == null ? null : form.getJSONArray("unstored");
        return fields == null ? new ArrayList<>() : fields.toJavaList(String.class);
    }

    /** The operation service plug-ins of an operation of the form ("opplugins": key -> class names). */
    public static List<String> operationPlugins(String formId, String operateKey) {
        JSONObject form = form(formId);
        JSONObject ops = form == null ? null : form.getJSONObject("opplugins");
        List<String> names = new ArrayList<>();
        if (ops != null && ops.getJSONArray(operateKey) != null) {
            ops.getJSONArray(operateKey).forEach(name -> names.add(String.valueOf(name)));
        }
        return names;
    }

    /** The service of another module that an operation of the form runs after its own work
     * ("opservices": key -> "Service.method"), or null. */
    public static String operationService(String formId, String operateKey) {
        JSONObject form = form(formId);
        JSONObject services = form == null ? null : form.getJSONObject("opservices");
        return services == null ? null : services.getString(operateKey);
    }

    /** The toolbar that holds an item of the form ("toolbars": toolbar -> items), or null. */
    public static String toolbarOf(String formId, String itemKey) {
        JSONObject form = form(formId);
        JSONObject toolbars = form == null ? null : form.getJSONObject("toolbars");
        if (toolbars != null) {
            for (Map.Entry<String, Object> toolbar : toolbars.entrySet()) {
                if (((JSONArray) toolbar.getValue()).contains(itemKey)) {
                    return toolbar.getKey();
                }
            }
        }
        return null;
    }

    public static boolean isToolbar(String formId, String key) {
        JSONObject form = form(formId);
        JSONObject toolbars = form == null ? null : form.getJSONObject("toolbars");
        return toolbars != null && toolbars.containsKey(key);
    }

    public static JSONObject menu(String appId, String menuId) {
        JSONObject app = APPS.getJSONObject(appId);
        JSONArray menus = app == null ? null : app.getJSONArray("menus");
        if (menus != null) {
            for (int i = 0; i < menus.size(); i++) {
                if (menus.getJSONObject(i).getString("id").equals(menuId)) {
                    return menus.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /** The app whose menu opens the form, or null. */
    public static String appOfForm(String formId) {
        for (Map.Entry<String, Object> app : APPS.entrySet()) {
            JSONArray menus = ((JSONObject) app.getValue()).getJSONArray("menus");
            for (int i = 0; menus != null && i < menus.size(); i++) {
                if (menus.getJSONObject(i).getString("formId").equals(formId)) {
                    return app.getKey();
                }
            }
        }
        return null;
    }

    public static synchronized MainEntityType entityType(String entity) {
        return TYPES.computeIfAbsent(entity, name -> {
            MainEntityType type = new MainEntityType(name);
            JSONObject form = form(name);
            // A form over another entity's table has that entity's fields and labels, and its own on top.
            if (!table(name).equals(name) && form(table(name)) != null) {
                addFields(type, form(table(name)).getJSONObject("fields"));
            }
            addFields(type, form == null ? null : form.getJSONObject("fields"));
            for (JSONObject labelled : Arrays.asList(form(table(name)), form)) {
                JSONObject labels = labelled == null ? null : labelled.getJSONObject("labels");
                if (labels != null) {
                    labels.forEach((field, label) -> type.getProperty(field).setDisplayName(new LocaleString((String) label)));
                }
            }
            // "defaults": the value a new record (or entry row) takes in a field.
            JSONObject defaults = form == null ? null : form.getJSONObject("defaults");
            if (defaults != null) {
                defaults.forEach((field, value) -> {
                    if (fieldOf(type, field) != null) {
                        fieldOf(type, field).setDefaultValue(value);
                    }
                });
            }
            return type;
        });
    }

    private static DynamicProperty fieldOf(DynamicObjectType type, String field) {
        if (type.getProperty(field) != null) {
            return type.getProperty(field);
        }
        for (Object property : type.getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType().getProperty(field) != null) {
                return ((EntryProp) property).getItemType().getProperty(field);
            }
        }
        return null;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        LongProp id = new LongProp();
        id.setName("id");
        id.setDefaultValue(0L);
        type.addProperty(id);
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            type.addProperty(property(field.getKey(), field.getValue()));
        }
    }

    private static DynamicProperty property(String name, Object spec) {
        DynamicProperty property;
        if (spec instanceof JSONObject) {
            EntryType rowType = new EntryType(name);
            addFields(rowType, (JSONObject) spec);
            EntryProp entry = new EntryProp();
            entry.setItemType(rowType);
            property = entry;
        } else {
            String text = String.valueOf(spec);
            String kind = text.contains(":") ? text.substring(0, text.indexOf(':')) : text;
            String ref = text.substring(text.indexOf(':') + 1);
            switch (kind) {
                case "boolean":
                    property = new BooleanProp();
                    break;
                case "integer":
                    property = new IntegerProp();
                    break;
                case "long":
                    property = new LongProp();
                    break;
                case "decimal":
                    property = new DecimalProp();
                    break;
                case "date":
                    property = new DateProp();
                    break;
                case "datetime":
                    property = new DateTimeProp();
                    break;
                case "basedata":
                    BasedataProp basedata = new BasedataProp();
                    basedata.setBaseEntityId(ref);
                    property = basedata;
                    break;
                case "combo":
                    ComboProp combo = new ComboProp();
                    for (String item : text.contains(":") ? ref.split(";") : new String[0]) {
                        String[] pair = item.split("=", 2);
                        combo.getComboItems().add(new ValueMapItem(pair[0], new LocaleString(pair[1])));
                    }
                    property = combo;
                    break;
                case "mulbasedata":
                    MulBasedataProp mulBasedata = new MulBasedataProp();
                    mulBasedata.setBaseEntityId(ref);
                    property = mulBasedata;
                    break;
                case "mltext":
                    property = new MuliLangTextProp();
                    break;
                default:
                    property = new TextProp();
            }
            if (property instanceof TextProp && text.contains(":")) {
                // "text:N" / "mltext:N": at most N characters.
                ((TextProp) property).setMaxLenth(Integer.parseInt(ref));
            }
        }
        property.setName(name);
        return property;
    }
}
