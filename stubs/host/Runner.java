// The stand-in host's runner: plays the user on a script, one command a line ("#" starts a
// comment), and prints what the host shows and does. Start: host.Runner SCRIPT.
//   data FILE                  load records (and user, perm, coderule, param, SQL tables)
//   open FORMID [k=v ...]      open a form; pk=ID opens a record, status=VIEW|EDIT|ADDNEW
//   set FIELD VALUE [ROW]      change a field        click KEY        do OPKEY
//   event KEY NAME JSON        custom control event  node ID / expand ID / search TEXT
//   select ID[,ID...]          select list rows      f7 FIELD [ROW]   pick ID[,ID...]
//   answer Yes|No|OK|Cancel    close                 show [KEY ...]   store ENTITY
//   wait SECONDS               time passes: client callbacks that fall due run
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Runner {

    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: host.Runner SCRIPT");
            System.exit(2);
        }
        run(Paths.get(args[0]));
    }

    /** Runs every line of a script; a data file path is taken relative to the script. */
    public static void run(Path script) throws IOException {
        Path base = script.toAbsolutePath().getParent();
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            execute(line, base);
        }
    }

    public static void execute(String line, Path base) {
        String command = line.trim();
        if (command.isEmpty() || command.startsWith("#")) {
            return;
        }
        Host.print("> " + command);
        Host.setBase(base);
        try {
            perform(command, base);
        } catch (RuntimeException e) {
            Host.print("exception: " + e);
        }
        Host.flush();
    }

    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) {
            tokens.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        return tokens;
    }

    private static void perform(String command, Path base) {
        String verb = command.split("\\s+", 2)[0];
        String rest = command.substring(verb.length()).trim();
        List<String> args = tokens(rest);
        FormView view = Host.current();
        if (view == null && !Arrays.asList("data", "open", "store").contains(verb)) {
            Host.print("error: no form is open");
            return;
        }
        switch (verb) {
            case "data":
                try {
                    Store.loadFile(base.resolve(rest));
                } catch (IOException e) {
                    Host.print("error: cannot read " + rest);
                }
                break;
            case "open":
                Host.open(parameter(args), null);
                break;
            case "set":
                view.userSetValue(args.get(0), args.get(1), args.size() > 2 ? Integer.parseInt(args.get(2)) : 0);
                break;
            case "click":
                view.userClick(rest);
                break;
            case "do":
                operationOwner(view, rest).invokeOperation(rest);
                break;
            case "event":
                String[] parts = rest.split("\\s+", 3);
                view.userCustomEvent(parts[0], parts[1], parts.length > 2 ? parts[2] : null);
                break;
            case "node":
                view.userNodeClick(rest);
                break;
            case "expand":
                view.userExpand(rest);
                break;
            case "search":
                view.userSearch(rest);
                break;
            case "select":
                if (view instanceof ListView) {
                    ((ListView) view).select(Arrays.asList(rest.split("\\s*,\\s*")));
                } else {
                    // On a form: entry rows by index.
                    view.userSelectEntryRows(Arrays.stream(rest.split("\\s*,\\s*")).mapToInt(Integer::parseInt).toArray());
                }
                break;
            case "f7":
                view.userF7(args.get(0), args.size() > 1 ? Integer.parseInt(args.get(1)) : 0);
                break;
            case "pick":
                Host.pick(Arrays.asList(rest.split("\\s*,\\s*")));
                break;
            case "wait":
                Host.waitFor(Math.round(Double.parseDouble(rest) * 1000));
                break;
            case "answer":
                Host.answer(rest);
                break;
            case "close":
                view.close();
                break;
            case "show":
                view.show(args);
                break;
            case "store":
                for (DynamicObject record : Store.load(rest, null, null, 0)) {
                    Host.print(rest + " " + record.getPkValue() + " " + JSON.toJSONString(Store.plainRecord(record)));
                }
                break;
            default:
                Host.print("error: unknown command " + verb);
        }
    }

    /**
     * The form that runs an operation the user starts: the form in front, or a form shown in one of
     * its containers whose metadata declares the operation ("ops") when the front one does not.
     */
    private static FormView operationOwner(FormView view, String operateKey) {
        if (declares(view, operateKey)) {
            return view;
        }
        return Host.embedded(view).stream().filter(v -> declares(v, operateKey)).findFirst().orElse(view);
    }

    private static boolean declares(FormView view, String operateKey) {
        JSONObject form = Metadata.form(view.getEntityId());
        return form != null && form.getJSONObject("ops") != null && form.getJSONObject("ops").containsKey(operateKey);
    }

    /** The show parameter of "open FORMID k=v ...": a record, a list, or the form by its kind. */
    private static FormShowParameter parameter(List<String> args) {
        String formId = args.get(0);
        String pk = null;
        String status = null;
        FormShowParameter parameter;
        List<String[]> params = new ArrayList<>();
        for (String arg : args.subList(1, args.size())) {
            String[] pair = arg.split("=", 2);
            if ("pk".equals(pair[0])) {
                pk = pair[1];
            } else if ("status".equals(pair[0])) {
                status = pair[1];
            } else {
                params.add(pair);
            }
        }
        if (pk != null || status != null) {
            BillShowParameter bill = "bill".equals(Metadata.kind(formId)) ? new BillShowParameter()
                    : new BaseShowParameter();
            bill.setPkId(pk == null ? null : Values.toLong(pk));
            bill.setStatus(OperationStatus.valueOf(status == null ? "EDIT" : status));
            parameter = bill;
            parameter.setFormId(formId);
        } else if (Metadata.form(formId) != null && Metadata.form(formId).containsKey("list")) {
            ListShowParameter list = new ListShowParameter();
            list.setFormId("bos_list");
            list.setBillFormId(formId);
            parameter = list;
        } else {
            parameter = new FormShowParameter();
            parameter.setFormId(formId);
        }
        for (String[] pair : params) {
            parameter.setCustomParam(pair[0], value(pair[1]));
        }
        return parameter;
    }

    /** true / false, a JSON list or object, or the text as given (quotes removed). */
    private static Object value(String text) {
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if (text.startsWith("[") || text.startsWith("{")) {
            return JSON.parse(text);
        }
        return text;
    }
}
