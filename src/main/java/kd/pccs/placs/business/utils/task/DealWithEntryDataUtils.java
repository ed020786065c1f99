/*
 * Recomputes level and leaf flags for a task tree held as a flat entry linked by id and pid,
 * writing them back onto the same rows.
 */
package kd.pccs.placs.business.utils.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 分录数据处理工具
 */
public class DealWithEntryDataUtils {

    /**
     * 导入或复制后，按 id 与 pid 重算任务分录的级次与是否叶子节点
     *
     * @param taskEntries 任务分录
     */
    public static void updateEntryLevelData(DynamicObjectCollection taskEntries) {
        // Built in a first pass so the second pass can walk up any ancestor chain whatever the row
        // order.
        Map<String, String> parentMap = new HashMap<>(16);
        Set<String> parentIds = new HashSet<>(16);
        for (DynamicObject task : taskEntries) {
            parentMap.put(task.getString("id"), task.getString("pid"));
            parentIds.add(task.getString("pid"));
        }
        for (DynamicObject task : taskEntries) {
            int level = 1;
            // Climbs while the current pid is another row's id; the size bound stops a cyclic pid
            // chain from looping forever. Example: ids 1, 2, 3 with pids 0, 1, 2 give levels 1, 2,
            // 3, and only row 3 is a leaf because no row has pid 3.
            for (String pid = task.getString("pid"); parentMap.containsKey(pid) && level <= parentMap.size(); pid = parentMap.get(pid)) {
                level++;
            }
            task.set("level", level);
            task.set("isleaf", !parentIds.contains(task.getString("id")));
        }
    }
}
