/*
 * Runs invalid import rows through the shared multi-sheet import harness and checks, per test, the
 * exact ordered list of row error messages that come back. Each test names a rows file under the
 * impo folder and, optionally, more data files. The helper loads extra.json, then those files,
 * then the start bill, before importing the rows file. The last test instead writes 120 generated
 * rows to target and imports them against the bill alone, checking the first error and the import
 * summary.
 */
package kd.hr.homs.formplugin.web.impo;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The checks of each sheet and the shared ones, each group on a file of rows that break them,
 * imported into BG-001 over the example data and src/test/resources/data/impo/extra.json (more
 * orgs, a to-be-disabled and a virtual org, an org of another management org, in-flight rows).
 */
public class ImportValidatorsTest {

    /**
     * Relative path, so the tests resolve it against the working directory and must run from the
     * module root.
     */
    private static final String FOLDER = "src/test/resources/data/impo/";

    /**
     * Returns only the per-row messages of one import: the data arguments are extra loads applied
     * after extra.json and before the bill.
     */
    private static List<String> messages(String file, String... data) {
        // Two slots beyond the data files, one for extra.json and one for the bill;
        // messages("shared.json", "perm.json") builds ["data …/extra.json", "data …/perm.json",
        // BILL].
        String[] bill = new String[data.length + 2];
        bill[0] = "data " + FOLDER + "extra.json";
        for (int i = 0; i < data.length; i++) {
            bill[i + 1] = "data " + FOLDER + data[i];
        }
        // The bill comes last, so every data load is applied before the import runs against it.
        bill[data.length + 1] = ImportStartPluginTest.BILL;
        List<String> output = MultiSheetImportProcessPluginTest.importInto(bill, FOLDER + file);
        // Drops the two closing lines of the output; the last test shows the "imported N of M
        // rows" summary sitting right after the row messages, so what remains here is the row
        // messages alone.
        return output.subList(0, output.size() - 2);
    }

    /**
     * Each expected list is compared in order, so messages must come out sorted by sheet and row,
     * with a row's several messages in check order; reordering checks breaks these tests.
     */
    @Test
    public void addSheetChecksNumbersNamesDatesIndexAndTheMissingNumber() {
        assertEquals(Arrays.asList(
                "row homs_batchorgentityadd 5: 行政组织编码“HQ01”已存在，请修改",
                "row homs_batchorgentityadd 6: “华东分公司”下已存在“中文”名称“财务部”的行政组织，请修改",
                "row homs_batchorgentityadd 8: “华东分公司”下已存在“中文”名称“审计部”的行政组织，请修改",
                "row homs_batchorgentityadd 8: 行政组织编码中不允许有特殊的分隔符“!”，请修改",
                "row homs_batchorgentityadd 9: 成立日期应早于或等于组织调整生效日期",
                "row homs_batchorgentityadd 10: 行政组织“中文”名称不允许有特殊的分隔符（_、/），请修改",
                "row homs_batchorgentityadd 10: 排序号只能填写1-99999之间的整数",
                "row homs_batchorgentityadd 11: 数据行有必填项未填写：行政组织编码"),
                messages("add.json"));
    }

    /**
     * Messages here also come from the info and disable sheets, so one file can carry rows for
     * several sheets that are checked against each other.
     */
    @Test
    public void parentSheetChecksTheNewParentAndTheLoopThroughInFlightBills() {
        assertEquals(Arrays.asList(
                "row homs_batchorgentityparent 5: 调整后上级行政组织未变化",
                "row homs_batchorgentityparent 6: 上级行政组织“待撤销部”为待停用组织，不能调整到该组织下",
                "row homs_batchorgentityparent 7: “HQ0106”/“市场部”中已存在单据“BG-003”的“信息变更”，不允许同时对组织进行多种变动操作",
                "row homs_batchorgentityparent 7: 上级行政组织不允许为虚拟组织，请修改",
                "row homs_batchorgentityparent 8: 不能选择在途单据中自己的下级行政组织为上级行政组织，请修改",
                "row homs_batchorgentityparent 9: 上级行政组织在本单已停用，请修改",
                "row homs_batchorgentityinfo 5: “HQ0102/人事部”已存在“上级调整”中，不允许同时对组织进行多种变动操作",
                "row homs_batchorgentitydisab 5: 停用失败，存在启用中的下级组织"),
                messages("parent.json"));
    }

    @Test
    public void parentSheetChecksTheFourLayersWithTheOrgsCurrentTypeWhenTheTypeIsEmpty() {
        // parenttype.json: no type cells; row 5 moves the company HQ04 (company.json) under a department, row 6 a department
        assertEquals(Arrays.asList("row homs_batchorgentityparent 5: 上级行政组织的类型为“部门”，行政组织类型只能为“区域、部门”，请修改"),
                messages("parenttype.json", "company.json"));
    }

    @Test
    public void infoSheetKeepsTheParentTheRootTypeAndTheDateAndChecksTheFourLayers() {
        assertEquals(Arrays.asList(
                "row homs_batchorgentityinfo 5: 变更信息不允许调整上级行政组织",
                "row homs_batchorgentityinfo 6: 下级行政组织“华东分公司”的类型为“公司”，行政组织类型不能为“部门”，请修改",
                "row homs_batchorgentityinfo 6: 根组织的行政组织类型只能为“集团、公司”",
                "row homs_batchorgentityinfo 7: “华东分公司”下已存在“中文”名称“财务部”的行政组织，请修改",
                "row homs_batchorgentityinfo 7: 成立日期不允许修改",
                "row homs_batchorgentityinfo 8: 需填写变动类型为“信息变更”的变动场景，请修改",
                "row homs_batchorgentityinfo 8: 需填写变动场景为“信息变更”关联的的变动原因，请修改",
                "row homs_batchorgentityinfo 9: 只能调整组织体系管理组织为“集团本部”的行政组织"),
                messages("info.json"));
    }

    /**
     * Rows 6 and 7 each name one cause: an enabled child in the in-flight bill BG-003, and an
     * enabled position.
     */
    @Test
    public void disableSheetRefusesChildrenLeftEnabledInFlightChildrenAndPositions() {
        assertEquals(Arrays.asList(
                "row homs_batchorgentitydisab 6: 单据“BG-003”存在启用的下级组织，不允许停用",
                "row homs_batchorgentitydisab 7: 停用失败，存在启用中的岗位"),
                messages("disable.json"));
    }

    /**
     * Row 5 of the merge sheet fails twice: its org is in the disable sheet, and a second code,
     * HQ7777, is disabled or unknown.
     */
    @Test
    public void mergeAndSplitCheckTheirOrgsAgainstEachOtherAndTheDisabledOnes() {
        assertEquals(Arrays.asList(
                "row homs_batchorgentitydisab 5: 单据“BG-003”存在启用的下级组织，不允许停用",
                "row homs_batchorgmerge 5: “HQ0107”/“客服部”已存在停用组织中，不允许合并组织",
                "row homs_batchorgmerge 5: HQ7777已停用或不存在，请修改",
                "row homs_batchorgmerge 6: 合并后组织已停用或不存在，请修改",
                "row homs_batchorgsplit 5: “HQ0107/客服部”已存在“合并”中，不允许同时对组织进行合并拆分",
                "row homs_batchorgsplit 5: “HQ0104/采购部”已存在“合并”中，不允许同时对组织进行合并拆分",
                "row homs_batchorgsplit 5: “HQ0107”/“客服部”已存在停用组织中，不允许拆分组织"),
                messages("mergesplit.json"));
    }

    /**
     * perm.json narrows the user's permission, so rows under 客服部 fail on scope besides their other
     * errors; row 7 shows the 50-character limit on the Chinese name.
     */
    @Test
    public void sharedChecksOfPermissionInFlightBillsBaseDataCityReasonAndLength() {
        assertEquals(Arrays.asList(
                "row homs_batchorgentityadd 5: 行政组织（编码：HQ010199）已存在在途单据，请修改",
                "row homs_batchorgentityadd 5: 在途单据中“财务部”下已存在“中文”名称“新设组”的行政组织，请修改",
                "row homs_batchorgentityadd 6: “变动场景”导入失败，可能的原因：1、编码不准确；2、不符合基础资料查询条件；"
                        + "3、该基础资料在使用组织“集团本部”或其下级组织中不存在或没有使用权限。",
                "row homs_batchorgentityadd 6: 上级行政组织“HQ0107/客服部”不在用户权限范围内，请修改",
                "row homs_batchorgentityadd 6: 需填写变动场景为“新设”关联的的变动原因，请修改",
                "row homs_batchorgentityadd 6: 所在城市“上海”不属于国家/地区“新加坡”，请修改",
                "row homs_batchorgentityadd 7: 需填写变动场景为“新设”关联的的变动原因，请修改",
                "row homs_batchorgentityadd 7: “行政组织名称.zh_CN”内容超长，只支持填写“50”",
                "row homs_batchorgentityinfo 5: 行政组织“HQ0107/客服部”不在用户权限范围内，请修改"),
                messages("shared.json", "perm.json"));
    }

    /**
     * The same 新增组织 message appears twice for row 5, so the list keeps duplicates and each
     * occurrence must stay.
     */
    @Test
    public void lookupOfBaseDataReportsAmbiguousMismatchedMissingAndBadDates() {
        assertEquals(Arrays.asList(
                "row homs_batchorgentityadd 5: 日期转换错误，无效值为：2024-12-01 08:00",
                "row homs_batchorgentityadd 5: 行政组织类型已禁用或不存在，请修改",
                "row homs_batchorgentityadd 5: 所属法律实体已停用或已注销或不存在，请修改",
                "row homs_batchorgentityparent 5: “上级行政组织”存在多条名称为“综合部”的数据，请填写编码",
                "row homs_batchorgentityparent 5: 行政组织的编码和名称不匹配",
                "row homs_batchorgentityparent 5: 若组织调整后的上级为本模板中的新增组织，则调整后的上级行政组织需填写新增组织的组织编码",
                "row homs_batchorgentityparent 5: 若组织调整后的上级为本模板中的新增组织，则调整后的上级行政组织需填写新增组织的组织编码"),
                messages("lookup.json"));
    }

    @Test
    public void aUniqueNameIsTakenBesideAnAmbiguousNameItContains() {
        // reasons.json: two reasons 管理调整 and one 管理调整二; row 5 takes 管理调整二, row 6 管理调整
        assertEquals(Arrays.asList("row homs_batchorgentityinfo 6: “变动原因”存在多条名称为“管理调整”的数据，请填写编码"),
                messages("names.json", "reasons.json"));
    }

    @Test
    public void anAmbiguousNameInAListOfOrgsIsReported() {
        // mergenames.json: row 5 merges 综合部, the name of two orgs (extra.json), and 采购部
        assertEquals(Arrays.asList("row homs_batchorgmerge 5: “合并前组织”存在多条名称为“综合部”的数据，请填写编码"),
                messages("mergenames.json"));
    }

    /**
     * Only messages containing 存在多条 are kept, so other failures of these two rows do not affect
     * the test.
     */
    @Test
    public void twoAmbiguousNamesInOneLoadAreBothReported() {
        // twonames.json: a second 行政部 beside the two 综合部 of extra.json; row 5 moves under 综合部, row 6 under 行政部
        assertEquals(Arrays.asList(
                "row homs_batchorgentityparent 5: “上级行政组织”存在多条名称为“综合部”的数据，请填写编码",
                "row homs_batchorgentityparent 6: “上级行政组织”存在多条名称为“行政部”的数据，请填写编码"),
                messages("twonamesrows.json", "twonames.json").stream().filter(message -> message.contains("存在多条"))
                        .collect(Collectors.toList()));
    }

    /**
     * A text value in a numeric cell fails conversion, and the message quotes the raw value.
     */
    @Test
    public void aNumberCellWithTextFailsItsRow() {
        assertEquals(Arrays.asList("row homs_batchorgentityadd 5: 数值转换错误，无效值为：abc"), messages("number.json"));
    }

    /**
     * Writes the rows to a file instead of using a checked-in resource, so the row count stays in
     * the code.
     */
    @Test
    public void aBatchOfAHundredRowsOrMoreIsCheckedOnPoolThreads() throws IOException {
        List<String> rows = new ArrayList<>();
        // Row numbers run from 5 to 124, so the i-th row is reported as row i + 5.
        for (int i = 0; i < 120; i++) {
            // Codes are "HQ2" + i, except that i = 119 uses 0: row 124 gets HQ20, the code of row
            // 5, so exactly one duplicate code sits at the end of the batch.
            rows.add("{\"rownum\": " + (i + 5) + ", \"data\": {\"homs_batchorgentityadd\": {\"name\": {\"zh_CN\": \"部" + i
                    + "\"}, \"number\": \"HQ2" + (i == 119 ? 0 : i) + "\", \"adminorgtype\": {\"importprop\": \"number\", "
                    + "\"number\": \"T04\"}, \"parentorg\": {\"importprop\": \"number\", \"number\": \"HQ01\"}, "
                    + "\"establishmentdate\": \"2024-12-01\"}}}");
        }
        // Files.write does not create missing parent folders, so target is created first.
        Files.createDirectories(Paths.get("target"));
        // All rows are joined into one JSON array and written as UTF-8, since the names hold
        // Chinese text.
        Files.write(Paths.get("target/impo-rows.json"), ("[" + String.join(",", rows) + "]").getBytes(StandardCharsets.UTF_8));
        // Only the bill is loaded, without extra.json or any other data file.
        List<String> output = MultiSheetImportProcessPluginTest.importInto(new String[] {ImportStartPluginTest.BILL},
                "target/impo-rows.json");
        // Expects the duplicate code to fail the last row, and the summary then reports 0 of 120
        // imported, so one failing row keeps every row of the batch out.
        assertEquals(Arrays.asList("row homs_batchorgentityadd 124: 行政组织编码“HQ20”已存在，请修改", "imported 0 of 120 rows"),
                output.subList(0, 2));
    }
}
