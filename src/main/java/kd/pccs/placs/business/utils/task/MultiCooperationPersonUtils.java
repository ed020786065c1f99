/*
 * Copies, checks and keeps in step the co-person and co-department multi-select fields of tasks.
 * Rows of a multi-select collection hold the referenced id in fbasedataid_id, and every helper
 * here reads ids from there. Departments are derived from each co-person's main organisation via
 * UserServiceHelper, both for a single row or header (writeCodeptsByCoPersons) and for the
 * selected rows of a batch modify (dealBatchModifyPersons).
 */
package kd.pccs.placs.business.utils.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 多人协作人员工具：协办人（多选基础资料 multicooperationperson）与协办部门（multicooperationdept）的复制、校验与联动
 */
public class MultiCooperationPersonUtils {

    /**
     * 把源对象的协办人/协办部门（多选基础资料）复制到目标对象
     *
     * @param target     目标对象
     * @param targetProp 目标属性
     * @param source     源对象
     * @param sourceProp 源属性
     */
    public static void importMultiCooPersonOrDepts(DynamicObject target, String targetProp, DynamicObject source, String sourceProp) {
        // Only the referenced ids are collected. A null source collection yields an empty list,
        // which clears the target field.
        DynamicObjectCollection sourceRows = source.getDynamicObjectCollection(sourceProp);
        List<Object> ids = new ArrayList<>();
        if (sourceRows != null) {
            for (DynamicObject row : sourceRows) {
                ids.add(row.get("fbasedataid_id"));
            }
        }
        target.set(targetProp, ids);
    }

    /**
     * 责任人和协办人不能是同一个人
     *
     * @param responsiblePerson 责任人（可为空）
     * @param coPersons         协办人
     */
    public static void hostAndCoMustBeDiffer(DynamicObject responsiblePerson, DynamicObjectCollection coPersons) {
        if (responsiblePerson == null || coPersons == null) {
            return;
        }
        for (DynamicObject coPerson : coPersons) {
            // Ids are compared as strings, so a Long pk and a textual id of the same value count
            // as equal and raise the error.
            if (String.valueOf(responsiblePerson.getPkValue()).equals(String.valueOf(coPerson.get("fbasedataid_id")))) {
                throw new KDBizException(ResManager.loadKDString("协办人不能和责任人是同一个人，请重新选择。",
                        "MultiCooperationPersonUtils_0", "pccs-placs-business"));
            }
        }
    }

    /**
     * 合作人变更后，合作部门联动变化：协办部门为各协办人的主部门
     *
     * @param coPersons 协办人
     * @param model     数据模型
     * @param rowIndex  分录行，-1 为表头字段
     */
    public static void writeCodeptsByCoPersons(DynamicObjectCollection coPersons, IDataModel model, int rowIndex) {
        Object[] deptIds = getMultiMainOrgIdsByCopersons(coPersons).toArray();
        // A negative row index writes the header field; any other index writes that entry row.
        if (rowIndex < 0) {
            model.setValue("multicooperationdept", deptIds);
        } else {
            model.setValue("multicooperationdept", deptIds, rowIndex);
        }
    }

    /**
     * 协办人的主部门（去重）
     *
     * @param coPersons 协办人
     * @return 部门id
     */
    public static List<Long> getMultiMainOrgIdsByCopersons(DynamicObjectCollection coPersons) {
        List<Long> deptIds = new ArrayList<>();
        // A null collection gives an empty list, so the caller clears the departments.
        if (coPersons == null) {
            return deptIds;
        }
        for (DynamicObject coPerson : coPersons) {
            Long deptId = UserServiceHelper.getUserMainOrgId(coPerson.getLong("fbasedataid_id"));
            // Null or 0 main-organisation ids are skipped, and the list check keeps each
            // department once in first-seen order; two co-persons in the same department yield one
            // id.
            if (deptId != null && deptId != 0L && !deptIds.contains(deptId)) {
                deptIds.add(deptId);
            }
        }
        return deptIds;
    }

    /**
     * 批量修改（placs_batchmodify 返回的数据）：把返回的责任人、责任部门、协办人写到任务清单（taskentity）的选中行；
     * 只给了责任人时责任部门取其主部门，只给了协办人时协办部门取各协办人的主部门
     *
     * @param view    表单视图
     * @param dataMap 返回数据：responsibleperson、responsibledept（id），multicooperationperson、multicooperationdept（id 集合）
     */
    public static void dealBatchModifyPersons(IFormView view, Map<String, Object> dataMap) {
        // A null or empty map changes nothing; otherwise each selected row of taskentity is
        // processed independently.
        if (dataMap == null || dataMap.isEmpty()) {
            return;
        }
        IDataModel model = view.getModel();
        int[] selRows = ((EntryGrid) view.getControl("taskentity")).getSelectRows();
        for (int row : selRows) {
            Object person = dataMap.get("responsibleperson");
            // The responsible department is written only together with a responsible person. A
            // department in the map wins; otherwise the person's main organisation is used, with
            // the id taken from either a DynamicObject or a raw value and parsed as a long.
            if (person != null) {
                model.setValue("responsibleperson", person, row);
                Object dept = dataMap.get("responsibledept");
                model.setValue("responsibledept", dept != null ? dept
                        : UserServiceHelper.getUserMainOrgId(Long.parseLong(idOf(person).toString())), row);
            }
            Object coPersons = dataMap.get("multicooperationperson");
            if (coPersons != null) {
                model.setValue("multicooperationperson", idsOf(coPersons), row);
                Object coDepts = dataMap.get("multicooperationdept");
                // When no departments are given, the co-persons just written are read back from
                // the model so their main organisations become the departments.
                if (coDepts != null) {
                    model.setValue("multicooperationdept", idsOf(coDepts), row);
                } else {
                    writeCodeptsByCoPersons((DynamicObjectCollection) model.getValue("multicooperationperson", row), model, row);
                }
            }
        }
    }

    private static Object idOf(Object value) {
        // A DynamicObject yields its pk; anything else is treated as the id itself.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * Accepts a collection, an array, or text split on commas, so "1,2" becomes the two strings
     * "1" and "2".
     */
    private static Object[] idsOf(Object value) {
        List<Object> ids = new ArrayList<>();
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value.toString().split(","));
        for (Object item : items) {
            if (item instanceof DynamicObject) {
                DynamicObject obj = (DynamicObject) item;
                // Multi-select rows, which have a fbasedataid property, yield the referenced id;
                // other objects yield their own pk.
                ids.add(obj.getDataEntityType().getProperty("fbasedataid") != null ? obj.get("fbasedataid_id") : obj.getPkValue());
            } else {
                ids.add(item);
            }
        }
        return ids.toArray();
    }
}
