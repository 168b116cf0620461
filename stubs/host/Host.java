// Part of the stand-in host: the forms open now (the one in front is the last opened and not
// closed), the confirm box now shown, and the output: one line per thing the host shows or does.
package host;

import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Host {

    private static final List<FormView> OPEN = new ArrayList<>();
    private static final List<Object[]> SENT = new ArrayList<>();
    private static PrintStream out = System.out;
    private static FormView confirmView;
    private static ConfirmCallBackListener confirmListener;
    private static String confirmValue;
    private static int pages;
    private static Path base = Paths.get("");
    private static long now;

    private Host() {
    }

    public static void setOut(PrintStream stream) {
        out = stream;
    }

    public static void print(String line) {
        out.println(line);
    }

    /** Custom-control data: it reaches the client at the end of the request (flush). */
    public static void send(String controlKey, Object data) {
        SENT.add(new Object[] {controlKey, data});
    }

    /** The end of a request: prints the custom-control data sent during it, as it stands now. */
    public static void flush() {
        for (Object[] sent : SENT) {
            print("data " + sent[0] + ": " + JSON.toJSONString(sent[1], SerializerFeature.DisableCircularReferenceDetect));
        }
        SENT.clear();
    }

    /** The folder of the script being played: a file a script names is taken from there. */
    public static void setBase(Path folder) {
        base = folder;
    }

    public static Path resolve(String file) {
        return base.resolve(file);
    }

    /** Closes every form and empties the store. */
    public static void reset() {
        OPEN.clear();
        SENT.clear();
        confirmView = null;
        confirmListener = null;
        pages = 0;
        now = 0;
        Store.reset();
    }

    /** Opens a form as its kind: a list or picker, a bill, a base-data form or a dynamic form. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        ++pages;
        if (parameter.getPageId() == null) {
            parameter.setPageId(parameter.getFormId() + "#" + pages);
        }
        FormView view;
        if (parameter instanceof ListShowParameter) {
            view = new ListView((ListShowParameter) parameter, parent);
        } else if ("bill".equals(Metadata.kind(parameter.getFormId()))) {
            view = new BillView(parameter, parent);
        } else if (parameter instanceof BillShowParameter || Metadata.form(parameter.getFormId()) != null
                && "base".equals(Metadata.kind(parameter.getFormId()))) {
            view = new BaseView(parameter, parent);
        } else {
            view = new FormView(parameter, parent);
        }
        if (parent != null && parameter.getOpenStyle().getShowType() == ShowType.InContainer
                && !(view instanceof ListView && parent instanceof ListView)) {
            // A form shown in a container of its opener replaces the one there and stays behind the
            // opener: the opener is in front.
            // A list shown in a list page (a tab of it) takes the user's list actions: it is in front.
            embedded(parent).stream().filter(v -> Objects.equals(v.getFormShowParameter().getOpenStyle().getTargetKey(),
                    parameter.getOpenStyle().getTargetKey())).forEach(FormView::close);
            OPEN.add(OPEN.indexOf(parent), view);
        } else {
            OPEN.add(view);
        }
        boolean opened = false;
        try {
            opened = view.open();
        } finally {
            if (!opened) {
                OPEN.remove(view);
            }
        }
        return opened ? view : null;
    }

    /** The host's clock in milliseconds: it moves only when the user waits. */
    public static long now() {
        return now;
    }

    /** The user waits: the client callbacks that fall due meanwhile run, in the order they fall due. */
    public static void waitFor(long milliseconds) {
        long end = now + milliseconds;
        for (now += 1; now <= end; now++) {
            for (FormView view : new ArrayList<>(OPEN)) {
                while (view.fireClientCallBacks()) {
                    // a callback may arm another that is due already
                }
            }
        }
        now = end;
    }

    /** The open forms shown in containers of this one. */
    public static List<FormView> embedded(FormView container) {
        return OPEN.stream().filter(v -> v.getParentView() == container
                && v.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer)
                .collect(Collectors.toList());
    }

    public static FormView current() {
        return OPEN.isEmpty() ? null : OPEN.get(OPEN.size() - 1);
    }

    /** The open form shown in a container of the parent form, or null. */
    public static FormView shownIn(FormView parent, String targetKey) {
        return OPEN.stream().filter(v -> v.getParentView() == parent
                && v.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer
                && Objects.equals(v.getFormShowParameter().getOpenStyle().getTargetKey(), targetKey))
                .findFirst().orElse(null);
    }

    public static FormView view(String pageId) {
        return OPEN.stream().filter(v -> v.getPageId().equals(pageId)).findFirst().orElse(null);
    }

    public static void closed(FormView view) {
        OPEN.remove(view);
        print("closed " + view.getFormShowParameter().getFormId());
    }

    public static void confirm(FormView view, String message, ConfirmCallBackListener listener) {
        confirm(view, message, null, listener, null);
    }

    /** A confirm box with its detail lines and the custom value its callback receives. */
    public static void confirm(FormView view, String message, String detail, ConfirmCallBackListener listener,
            String customValue) {
        confirmView = view;
        confirmListener = listener;
        confirmValue = customValue;
        String lines = detail == null || detail.trim().isEmpty() ? ""
                : " | " + String.join(" | ", detail.trim().split("\\r?\\n"));
        print("confirm[" + listener.getCallBackId() + "]: " + message + lines);
    }

    /** The user answers the confirm box now shown: Yes, No, OK or Cancel. */
    public static void answer(String answer) {
        if (confirmListener == null) {
            print("error: no confirm box is shown");
            return;
        }
        FormView view = confirmView;
        ConfirmCallBackListener listener = confirmListener;
        confirmView = null;
        confirmListener = null;
        MessageBoxResult result = MessageBoxResult.valueOf(answer);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, listener.getCallBackId(),
                result == MessageBoxResult.OK ? MessageBoxResult.Yes : result, confirmValue);
        if (listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(event);
        } else {
            view.getPlugins().forEach(p -> p.confirmCallBack(event));
        }
    }

    /** The open picker or child form returns these rows and closes. */
    public static void pick(List<String> ids) {
        FormView view = current();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (view instanceof ListView) {
            ((ListView) view).select(ids);
            rows.addAll(((ListView) view).getSelectedRows());
        } else {
            ids.forEach(id -> rows.add(new kd.bos.entity.datamodel.ListSelectedRow(Values.toLong(id))));
        }
        view.returnDataToParent(rows);
        view.close();
    }

    /** JSON text of data a form hands on: a record by its id, maps and collections by their items. */
    public static String json(Object value) {
        return JSON.toJSONString(plainData(value));
    }

    private static Object plainData(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plainData(v)));
            return map;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(Host::plainData).collect(Collectors.toList());
        }
        return value;
    }

    /** A value as the host shows it: a record by id (and name), a collection by its items. */
    public static String format(Object value) {
        if (value instanceof DynamicObject && ((DynamicObject) value).getPkValue() == null
                && ((DynamicObject) value).containsProperty("fbasedataid")) {
            // A row of a multi-select value: the record it refers to.
            return format(((DynamicObject) value).get("fbasedataid"));
        }
        if (value instanceof DynamicObject && Values.toLong(((DynamicObject) value).getPkValue()) == 0L) {
            // A row without an id (an entry row) shows its values.
            return JSON.toJSONString(Store.plainRecord((DynamicObject) value));
        }
        if (value instanceof DynamicObject) {
            DynamicObject record = (DynamicObject) value;
            String name = record.containsProperty("name") ? record.getString("name") : null;
            return Values.toStr(record.getPkValue()) + (name == null ? "" : " " + name);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(Host::format).collect(Collectors.joining(", ", "[", "]"));
        }
        String text = Values.toStr(value);
        return text == null ? "null" : text;
    }
}
