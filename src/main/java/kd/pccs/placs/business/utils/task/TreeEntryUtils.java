/*
 * Restructures a tree-shaped task entry whose rows are stored in preorder: each row's descendants
 * follow it contiguously and link to it through the pid field, with pid 0 at the top level.
 * Demoting and promoting move the first selected row together with its subtree and adjust pid,
 * level and the parent's isleaf flag. They then push the changed collection back to the model
 * cache and refresh the view. The move-up and move-down checks only test whether a row with the
 * same pid exists before or after each selected row.
 */
package kd.pccs.placs.business.utils.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;

/**
 * 树形分录工具
 */
public class TreeEntryUtils {

    /**
     * 任务分录
     */
    private static final String TASKENTITY = "taskentity";

    /**
     * 降级：选中行成为其上一个同级行的最后一个下级（连同其下级，级次加一）
     *
     * @param view      单据视图
     * @param model     单据模型
     * @param selRows   选中行
     * @param billFormId 单据标识
     * @param appId     应用编码
     */
    public static void downgradeRow(IFormView view, IDataModel model, int[] selRows, String billFormId, String appId) {
        DynamicObjectCollection rows = model.getEntryEntity(TASKENTITY);
        // Only the first selected row is moved, and an empty selection array fails here.
        int row = selRows[0];
        DynamicObject task = rows.get(row);
        long pid = task.getLong("pid");
        int brother = -1;
        // Scans upward for the nearest earlier row with the same pid; rows skipped on the way are
        // that sibling's descendants, because the entry is in preorder.
        for (int i = row - 1; i >= 0; i--) {
            if (rows.get(i).getLong("pid") == pid) {
                brother = i;
                break;
            }
        }
        if (brother < 0) {
            // 没有上一个同级任务，无法降级
            return;
        }
        DynamicObject brotherTask = rows.get(brother);
        // No reordering is needed: the selected subtree already sits right after the sibling's
        // subtree, so changing the pid makes it the sibling's last child.
        task.set("pid", brotherTask.getPkValue());
        brotherTask.set("isleaf", false);
        // getSubTree follows keys from the row itself, so the row's new pid does not change which
        // descendants it collects; each of them moves one level deeper.
        for (DynamicObject child : getSubTree(rows, row)) {
            child.set("level", child.getInt("level") + 1);
        }
        model.updateEntryCache(rows);
        view.updateView(TASKENTITY);
    }

    /**
     * 升级：选中行成为其上级的下一个同级行（连同其下级移到上级的所有下级之后，级次减一）
     *
     * @param view      单据视图
     * @param model     单据模型
     * @param selRows   选中行
     * @param billFormId 单据标识
     * @param appId     应用编码
     */
    public static void upgradeRow(IFormView view, IDataModel model, int[] selRows, String billFormId, String appId) {
        DynamicObjectCollection rows = model.getEntryEntity(TASKENTITY);
        int row = selRows[0];
        DynamicObject task = rows.get(row);
        long pid = task.getLong("pid");
        if (pid == 0L) {
            // 已是顶级任务
            return;
        }
        // indexOf matches by the text of the primary key, so the long pid finds the parent
        // whatever boxed type getPkValue returns.
        int parent = indexOf(rows, pid);
        DynamicObject parentTask = rows.get(parent);
        List<DynamicObject> moving = getSubTree(rows, row);
        // parentEnd is the index just past the parent's whole subtree. Both subtrees are taken
        // before any pid changes, because afterwards the selected row would no longer link into
        // the parent's subtree.
        int parentEnd = parent + getSubTree(rows, parent).size();
        List<DynamicObject> newRows = new ArrayList<>(rows);
        newRows.removeAll(moving);
        // Removing the moving rows shifts later rows left by their count, so insertAt is the slot
        // just past the rest of the parent's subtree. For example, a parent at 2 with a 5-row
        // subtree (2 to 6) gives parentEnd 7; moving row 4 and its one child removes 2 rows and
        // reinserts them at 5, after the parent's remaining rows 2 to 4.
        int insertAt = parentEnd - moving.size();
        newRows.addAll(insertAt, moving);
        // Taking the grandparent's pid makes the row a sibling of its former parent, and that pid
        // is 0 when the parent was at the top level.
        task.set("pid", parentTask.getLong("pid"));
        // The parent becomes a leaf only when its subtree held nothing but itself and the moving
        // rows; for example, parentEnd - parent = 3 with a 2-row move leaves it no children.
        parentTask.set("isleaf", parentEnd - parent == moving.size() + 1);
        for (DynamicObject child : moving) {
            child.set("level", child.getInt("level") - 1);
        }
        // The same collection is refilled in place with the new order, and that collection is what
        // updateEntryCache receives.
        rows.clear();
        rows.addAll(newRows);
        model.updateEntryCache(rows);
        TreeEntryGrid grid = view.getControl(TASKENTITY);
        // The selection follows the moved row to its new index.
        grid.selectRows(insertAt);
        view.updateView(TASKENTITY);
    }

    /**
     * 能否上移：每个选中行之前都有同级行
     *
     * @param model    单据模型
     * @param selRows  选中行
     * @param entryKey 树形分录标识
     * @return 能否上移
     */
    public static boolean isAllowMoveUp(IDataModel model, int[] selRows, String entryKey) {
        return hasBrother(model.getEntryEntity(entryKey), selRows, -1);
    }

    /**
     * 能否下移：每个选中行之后都有同级行
     *
     * @param model    单据模型
     * @param selRows  选中行
     * @param entryKey 树形分录标识
     * @return 能否下移
     */
    public static boolean isAllowMoveDown(IDataModel model, int[] selRows, String entryKey) {
        return hasBrother(model.getEntryEntity(entryKey), selRows, 1);
    }

    /**
     * Returns false as soon as one selected row has no same-pid row in the step direction (-1
     * upward, 1 downward); an empty selection returns true.
     */
    private static boolean hasBrother(DynamicObjectCollection rows, int[] selRows, int step) {
        for (int row : selRows) {
            long pid = rows.get(row).getLong("pid");
            boolean found = false;
            // Walks from the neighbouring row toward the edge of the entry and stops at the first
            // row with the same pid.
            for (int i = row + step; i >= 0 && i < rows.size() && !found; i += step) {
                found = rows.get(i).getLong("pid") == pid;
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * 该行及其所有下级（分录中紧随其后）
     */
    private static List<DynamicObject> getSubTree(DynamicObjectCollection rows, int row) {
        List<DynamicObject> subTree = new ArrayList<>();
        subTree.add(rows.get(row));
        List<Object> ids = new ArrayList<>();
        ids.add(rows.get(row).getPkValue());
        // Collects rows while each row's pid is the key of a row already collected, and stops at
        // the first row that does not match, so a subtree is only found when it is contiguous
        // right after the row.
        for (int i = row + 1; i < rows.size(); i++) {
            DynamicObject next = rows.get(i);
            if (!ids.contains(next.get("pid"))) {
                break;
            }
            ids.add(next.getPkValue());
            subTree.add(next);
        }
        return subTree;
    }

    private static int indexOf(DynamicObjectCollection rows, Object id) {
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(id))) {
                return i;
            }
        }
        // Returns -1 when no row has that key.
        return -1;
    }
}
