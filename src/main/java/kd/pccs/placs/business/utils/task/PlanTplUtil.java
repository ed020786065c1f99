/*
 * Collects task ids by walking a task entry recursively, following pretaskid links for successors
 * or pid links for ancestors. Also builds the plan template import workbook. The builder lets
 * POIHelper write the header and rows to the temp file cache and reads that file back with Apache
 * POI. It then adds drop-down validation lists, filled from base-data name queries, to the columns
 * whose keys are present, and stores the changed workbook under a new URL.
 */
package kd.pccs.placs.business.utils.task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.common.utils.poi.POIHelper;

/**
 * 计划模板工具
 */
public class PlanTplUtil {

    /**
     * 收集以当前任务为前置任务（逐级传递）的后续任务ID
     *
     * @param taskEntries 任务分录
     * @param idSet       收集到的ID
     * @param currentTask 当前任务
     */
    public static void getAfterTaskIdSet(DynamicObjectCollection taskEntries, Set<Object> idSet, DynamicObject currentTask) {
        // Each match is added before recursing, and idSet.add returns false for an id already
        // seen, so a cycle of pretaskid links ends the walk. Example: if B's pretask is A and C's
        // is B, starting from A collects B and C but not A.
        for (DynamicObject task : taskEntries) {
            if (Objects.equals(task.get("pretaskid"), currentTask.getPkValue()) && idSet.add(task.getPkValue())) {
                getAfterTaskIdSet(taskEntries, idSet, task);
            }
        }
    }

    /**
     * 收集当前任务的所有上级任务ID
     *
     * @param taskEntries 任务分录
     * @param idSet       收集到的ID
     * @param currentTask 当前任务
     */
    public static void getParentIdSet(DynamicObjectCollection taskEntries, Set<Object> idSet, DynamicObject currentTask) {
        for (DynamicObject task : taskEntries) {
            // Climbs one pid level per recursion; an id already in idSet stops the climb, and the
            // starting task is added only if a loop of pid links leads back to it.
            if (Objects.equals(task.getPkValue(), currentTask.get("pid")) && idSet.add(task.getPkValue())) {
                getParentIdSet(taskEntries, idSet, task);
            }
        }
    }

    /**
     * 输出计划模板导入的Excel模板：管控级别、专业类型（该项目分类与通用的）、任务类型、成果节点、逻辑关系列可下拉选择
     *
     * @return 文件的下载地址
     */
    public static String outPutExcel(String appId, Object projectKindId, String fileName, String sheetName, String[] columnTitles,
                                     String[] columnKeys, List<String> mustFillColumnTitles, JSONArray data) {
        // A null data array is replaced by an empty one, giving a template with no data rows.
        String url = POIHelper.exportExcel(fileName, sheetName, columnTitles, columnKeys, mustFillColumnTitles,
                data == null ? new JSONArray() : data);
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The exported file is read back from the same temp cache; the try block closes all three
        // resources, and I/O failures are rethrown unchecked.
        try (InputStream in = cache.getInputStream(url); XSSFWorkbook workbook = new XSSFWorkbook(in);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.getSheetAt(0);
            List<String> keys = Arrays.asList(columnKeys);
            // A null project kind falls back to group 0, so only general-group records match.
            QFilter kindFilter = new QFilter("group", "=", projectKindId == null ? 0L : projectKindId).or(new QFilter("group", "=", 0L));
            addList(sheet, keys.indexOf("controllevel"), names(MetaDataUtil.getEntityId(appId, "controllevel"), null));
            // 专业类型不含主项、部门、个人、部门分解计划这些系统计划类型
            kindFilter.and(new QFilter("plantype", "not in", new String[]{PlanTypeEnum.MAINPLAN.getValue(), PlanTypeEnum.DEPTPLAN.getValue(),
                    PlanTypeEnum.PRIVATEPLAN.getValue(), PlanTypeEnum.DEPTFENJIEPLAN.getValue()}));
            // Only the spectype list uses kindFilter; the other lists are queried without a
            // filter.
            addList(sheet, keys.indexOf("spectype"), names(MetaDataUtil.getEntityId(appId, "majortype"), kindFilter));
            addList(sheet, keys.indexOf("tasktype"), names(MetaDataUtil.getEntityId(appId, "tasktype"), null));
            addList(sheet, keys.indexOf("achievementnode"), Arrays.asList("是", "否"));
            addList(sheet, keys.indexOf("logical"), Arrays.asList("开始-开始", "开始-完成", "完成-开始", "完成-完成"));
            workbook.write(out);
            // Saved as the file name plus .xlsx, with 5000 passed as the cache timeout argument;
            // this copy's URL is returned, not the one from POIHelper.
            return cache.saveAsUrl(fileName + ".xlsx", new ByteArrayInputStream(out.toByteArray()), 5000);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<String> names(String entity, QFilter filter) {
        List<String> names = new ArrayList<>();
        // Names keep the query's order, and duplicates are not removed.
        for (DynamicObject obj : QueryServiceHelper.query(entity, "name", filter == null ? null : new QFilter[]{filter})) {
            names.add(obj.getString("name"));
        }
        return names;
    }

    private static void addList(Sheet sheet, int column, List<String> values) {
        // A key missing from columnKeys gives index -1, and an empty name list has nothing to
        // offer; in both cases no validation is added.
        if (column < 0 || values.isEmpty()) {
            return;
        }
        DataValidationHelper helper = sheet.getDataValidationHelper();
        // The list applies to zero-based rows 1 to 1000 of the one column, leaving row 0 free.
        sheet.addValidationData(helper.createValidation(helper.createExplicitListConstraint(values.toArray(new String[0])),
                new CellRangeAddressList(1, 1000, column, column)));
    }
}
