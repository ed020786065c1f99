/*
 * Expands or collapses every row of a tree entry grid according to each row's task level.
 */
package kd.pccs.placs.formplugin.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.TreeEntryGrid;

/**
 * 树形分录表格工具
 */
public class TreeEntryGridHelper {

    /**
     * 展开或者收起到指定级别：级别小于 level 的行展开，其余收起
     *
     * @param grid         树形分录表格
     * @param keyColumn    标识任务的分录列（文本 id，或基础资料列取其主键）
     * @param level        展开到的级别
     * @param taskLevelMap 任务id → 级别
     */
    public static void expandNodes(TreeEntryGrid grid, String keyColumn, int level, Map<String, Integer> taskLevelMap) {
        DynamicObjectCollection rows = grid.getView().getModel().getEntryEntity(grid.getEntryKey());
        for (int i = 0; i < rows.size(); i++) {
            Object key = rows.get(i).get(keyColumn);
            // A base data column holds an object, so its primary key is used; keys are compared as
            // strings against taskLevelMap.
            if (key instanceof DynamicObject) {
                key = ((DynamicObject) key).getPkValue();
            }
            Integer rowLevel = key == null ? null : taskLevelMap.get(key.toString());
            // For level 2 only level-1 rows expand; rows with no key or no known level collapse.
            if (rowLevel != null && rowLevel < level) {
                grid.expand(i);
            } else {
                grid.collapse(i);
            }
        }
    }
}
