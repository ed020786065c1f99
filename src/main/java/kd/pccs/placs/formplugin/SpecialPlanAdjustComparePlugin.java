/*
 * Builds a side-by-side comparison between a special plan's task entries and the tasks of the plan
 * it was changed from, shown in a tree entry grid. loadData runs when the adjust tab is selected
 * or the display filter changes. It uses getEntryEntity and getCompareTask to pair current tasks
 * with their pre-change tasks and mark each row as new (1), adjusted (2) or deleted (3), then
 * optionally keeps only changed rows, sorts them by seq and pushes them to the view. hideLevelNum
 * then fills the shared taskLevelMap through setTaskLevel to show only as many level columns as
 * the tree needs, and initStyleTreeEntity colors the adjusted values. Separately, afterBindData
 * colors the plan dates on the task grid against each task's related task.
 */
package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

public class SpecialPlanAdjustComparePlugin extends AbstractPlacsBillPlugin implements TabSelectListener  {
	
	private final static String KEY_ADJUSTTAB = "adjusttab";
	private final static String KEY_TAB = "tabap";
	
	private final static String KEY_DISPLAYFILTER = "displayfilter";

	/**
	 * Maps task id to tree depth, with roots at 1. hideLevelNum clears it before each setTaskLevel
	 * run and reads it afterwards for the maximum depth.
	 */
	protected Map<String,Integer> taskLevelMap = new HashMap<>();
	/**
	 * Number of level columns; hideLevelNum toggles the keys level_7 to level_12 from it.
	 */
	private static final int MAX_LEVEL = 6;

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		// Without a pre-change plan there is nothing to compare, so no styles are set.
		DynamicObject basePlan = (DynamicObject) this.getModel().getValue("prechangeplan");
		if(basePlan == null) return;
		
		EntryGrid grid = this.getControl("taskentity");
		DynamicObjectCollection currentPlanTaskEntries = this.getModel().getEntryEntity("taskentity");
		List<CellStyle> statusStyles = new ArrayList<>();
		
		for (int i = 0; i < currentPlanTaskEntries.size(); i++) {
			DynamicObject currentTask = currentPlanTaskEntries.get(i);
			DynamicObject relationTask = currentTask.getDynamicObject("relationtask");
			if(relationTask != null) {
				// The bound reference is reloaded as a full task so that islatest and
				// prechangetask can be read.
				relationTask = BusinessDataServiceHelper.loadSingle(relationTask.getPkValue(), MetaDataUtil.getEntityId(this.getAppId(), "task"));
				if(relationTask.getBoolean("islatest")) {
					DynamicObject preTask = relationTask.getDynamicObject("prechangetask");
					if(preTask != null) {
						// When the related task is the latest version, its pre-change version is
						// compared instead. Only the two plan dates are loaded, which is all the
						// comparison below reads.
						relationTask = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "task"), "planstarttime,planendtime", new QFilter[] {new QFilter("id","=",preTask.getPkValue())});
					}
				}
				Date relationPlanStartTime = relationTask.getDate("planstarttime");
				Date relationPlanEndTime = relationTask.getDate("planendtime");
				Date currentTaskPlanStartTime = currentTask.getDate("planstarttime");
				Date currentTaskPlanEndTime = currentTask.getDate("planendtime");
				// A current date later than the related task's date is red, an earlier one is
				// green, and equal or missing dates leave the cell unstyled. For example, a
				// related start one day before the current start gives red.
				if(relationPlanStartTime != null && currentTaskPlanStartTime != null) {
					if(relationPlanStartTime.compareTo(currentTaskPlanStartTime)<0) { //<
						statusStyles.add(getCellStyle(i, "planstarttime", "red"));
					}else if(relationPlanStartTime.compareTo(currentTaskPlanStartTime)>0) { //>
						statusStyles.add(getCellStyle(i, "planstarttime", "green"));
					}
				}
				if(relationPlanEndTime != null && currentTaskPlanEndTime != null) {
					if(relationPlanEndTime.compareTo(currentTaskPlanEndTime)<0) { //<
						statusStyles.add(getCellStyle(i, "planendtime", "red"));
					}else if(relationPlanEndTime.compareTo(currentTaskPlanEndTime)>0) { //>
						statusStyles.add(getCellStyle(i, "planendtime", "green"));
					}
				}
				
			}
		}	
		
		// All collected styles are sent to the grid in one call after the loop.
		grid.setCellStyle(statusStyles);
	}

	/**
	 * Builds a text-color style for one cell, identified by row index and field key.
	 */
	protected CellStyle getCellStyle(int rowIndex, String fieldKey, String color) {
		CellStyle statusStyle = new CellStyle();
		statusStyle.setRow(rowIndex);
		statusStyle.setFieldKey(fieldKey);
		statusStyle.setForeColor(color);
		return statusStyle;
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers this plugin so that tabSelected runs when a tab of the tabap container is
		// chosen.
		Tab tab = this.getControl(KEY_TAB);
		tab.addTabSelectListener(this);
	}
	
	/**
     * 设置任务层级
     * @param map
     * @param taskIds
     */
    protected  void setTaskLevel(Map<String,Long> map,Set<String> taskIds){
    	// Each pass assigns levels from the id-to-parent map, removes those entries, then recurses
    	// on the rest until the map is empty, so the caller's map is consumed. A parent id of 0,
    	// or one outside taskIds, gives level 1. A child of a task that already has a level gets
    	// that level plus one; otherwise it waits for a later pass. For example, A (pid 0), B (pid
    	// A), C (pid B) end as 1, 2, 3 over one to three passes, depending on hash order.
    	if(null == map || map.size() == 0) return ;
        Iterator<Map.Entry<String, Long>> iterator =map.entrySet().iterator();
        // keys is a live view of taskLevelMap, so levels set earlier in the same pass are already
        // visible.
        Set<String> keys = taskLevelMap.keySet();
        while (iterator.hasNext()){
            Map.Entry<String, Long> next = iterator.next();
            if (next.getValue() == 0) {
                taskLevelMap.put(next.getKey(), 1);
                iterator.remove();
                continue;
            }
            if (taskIds.contains(String.valueOf(next.getValue()))) {
                if (keys.contains(String.valueOf(next.getValue()))) {
                    Integer level = taskLevelMap.get(String.valueOf(next.getValue()));
                    if (null != level) {
                        taskLevelMap.put(next.getKey(), level + 1);
                        iterator.remove();
                    }
                }
                // A child whose parent has no level yet stays in the map for the next recursive
                // pass.
                continue;
            }
            taskLevelMap.put(next.getKey(), 1);
            iterator.remove();
        }
        setTaskLevel(map,taskIds);
    }
    /**
     * 获取树中最大层级，
     * 循环隐藏最大值的以上的层级
     */
    protected void hideLevelNum(String entityKey) {
    	DynamicObjectCollection taskEntries = this.getModel().getEntryEntity(entityKey);
		if(taskEntries.size() == 0) {
			// The adjust label is shown only while the entry has rows.
			this.getView().setVisible(false, "adjustlabel");
		}else {
			this.getView().setVisible(true, "adjustlabel");
		}
        //层级迭代，获取树中任务最大层级
        int maxLevel = 0;
        Map<String, Long> map = new HashMap<>();
        for (DynamicObject taskEnetity : taskEntries) {
            map.put(taskEnetity.getString("id"), taskEnetity.getLong("pid"));
        }
        Set<String> taskIds = new HashSet<>(map.keySet());
        // Cleared so that levels from a previous load cannot raise the maximum.
        taskLevelMap.clear();
        setTaskLevel(map,taskIds);

        Collection<Integer> values = taskLevelMap.values();
        Optional<Integer> max = values.stream().max(Comparator.comparingInt(o -> o));
        // An empty tree gives a maximum of 0, which hides every level column.
        maxLevel = max.isPresent() ? max.get() : 0;
        for (int i = 1; i <= MAX_LEVEL; i++) {
        	// The inner loop runs once with j = 1, so the keys are level_7 to level_12. Column i
        	// is visible when the tree is at least i deep; for example, maxLevel 3 shows level_7
        	// to level_9 and hides level_10 to level_12.
        	for (int j = 1; j < 2; j++) {
        		if(maxLevel < i) {
        			this.getView().setVisible(false, "level_"+(i+MAX_LEVEL * j));
        		}else {
        			this.getView().setVisible(true, "level_"+(i+MAX_LEVEL * j));
        		}
			}
        }
    }
	
	@Override
	public void tabSelected(TabSelectEvent event) {
		String tabKey = event.getTabKey();
		// Opening the adjust tab always resets the changed-only filter to false inside an init
		// block, then reloads the comparison once by an explicit call.
		if(KEY_ADJUSTTAB.equals(tabKey)) {
			this.getModel().beginInit();
			this.getModel().setValue(KEY_DISPLAYFILTER, false);
			this.getView().updateView(KEY_DISPLAYFILTER);
			this.getModel().endInit();
			loadData();
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		
		// Toggling the filter rebuilds the whole tree from the two plans.
		if(KEY_DISPLAYFILTER.equals(key)) {
			loadData();
		}
	}
	
	protected void loadData() {
		DynamicObject basePlan = (DynamicObject) this.getModel().getValue("prechangeplan");
		// With no pre-change plan the tree is not rebuilt; only the label and level columns are
		// refreshed from its current rows.
		if(basePlan == null) {
			hideLevelNum("treeentryentity");
			return;
		}
		// The pre-change plan is loaded in full to reach its task entries.
		DynamicObject prePlan = BusinessDataServiceHelper.loadSingle(basePlan.getPkValue(), MetaDataUtil.getDT(this.getAppId(), "specialplan"));
		DynamicObjectCollection prePlanTasksEntries = prePlan.getDynamicObjectCollection("taskentity");
		DynamicObjectCollection currentPlanTaskEntries = this.getModel().getEntryEntity("taskentity");
		
		DynamicObjectCollection adjustTaskEntries = this.getEntryEntity(prePlanTasksEntries,currentPlanTaskEntries);
		
		boolean isDisplay = Boolean.parseBoolean(this.getModel().getValue(KEY_DISPLAYFILTER).toString());
		// Only rows with haschanged 1 survive the filter, and only adjusted tasks with a differing
		// date can have that value. New and deleted rows carry -1 and are dropped.
		if(isDisplay) {
			List<DynamicObject> collect = adjustTaskEntries.stream().filter(entry -> entry.getInt("haschanged") == 1)
					.collect(Collectors.toCollection(DynamicObjectCollection::new));
			adjustTaskEntries.clear();
			adjustTaskEntries.addAll(collect);
		}
		// Deleted tasks keep their seq from the old plan, so they sort among the current tasks by
		// that number.
		adjustTaskEntries.sort(Comparator.comparing((DynamicObject entry) -> entry.getInt("seq")));
		
		// The rebuilt collection is written to the entry cache and the view is refreshed before
		// levels and styles are computed from the model.
		this.getModel().updateEntryCache(adjustTaskEntries);
		this.getView().updateView("treeentryentity");
		
		hideLevelNum("treeentryentity");
		
		TreeEntryGrid treeGrid = this.getControl("treeentryentity");
		// Expands all nodes of the tree.
		treeGrid.setCollapse(false);
		
		initStyleTreeEntity(treeGrid);
	}
	
	protected DynamicObjectCollection getEntryEntity(DynamicObjectCollection prePlanTasksEntries,DynamicObjectCollection currentPlanTaskEntries) {
		
		// Clears the tree collection held by the form's data entity and refills it, so the
		// returned collection is that same model collection.
		DynamicObjectCollection adjustTaskEntries = this.getModel().getDataEntity().getDynamicObjectCollection("treeentryentity");
		adjustTaskEntries.clear();
			
		for (DynamicObject currentTask : currentPlanTaskEntries) {
			DynamicObject preChangeTask = currentTask.getDynamicObject("prechangetask");
			// A current task with no pre-change task is new (type 1).
			if(preChangeTask == null) {
				DynamicObject adjustTask = getCompareTask(null,currentTask,1);
				adjustTask.set("statusvalue", 1);
				adjustTaskEntries.add(adjustTask);
			}else {
				// Otherwise the task is matched to the old plan's tasks by primary key compared as
				// strings. A match yields an adjusted row; no match yields no row at all.
				for (DynamicObject preTask : prePlanTasksEntries) {
					if(preTask.getPkValue().toString().equals(preChangeTask.getPkValue().toString())) {
						DynamicObject adjustTask = getCompareTask(preTask,currentTask,2);
						adjustTask.set("statusvalue", 2);
						adjustTaskEntries.add(adjustTask);
					}
				}
			}
		}
		// Pre-change ids referenced by current tasks. Old-plan tasks outside this set were removed
		// and become type 3 rows.
		Set<String> preTasks = currentPlanTaskEntries.stream().filter(entry -> entry.getDynamicObject("prechangetask") != null)
				.map(entry -> entry.getDynamicObject("prechangetask").getPkValue().toString()).collect(Collectors.toSet());
		for (DynamicObject preTask : prePlanTasksEntries) {
			if(!preTasks.contains(preTask.getPkValue().toString())) {
				DynamicObject adjustTask = getCompareTask(preTask,null,3);
				adjustTask.set("statusvalue", 3);
				adjustTaskEntries.add(adjustTask);
			}
		}
		
		return adjustTaskEntries;
	}
	
	/**
	 * type: 1 新增任务, 2 调整任务, 3 删除任务
	 */
	protected DynamicObject getCompareTask(DynamicObject preTask,DynamicObject currentTask,Integer type) {
		// Builds one row of the tree entry type. Columns ending in 1 hold old-plan values and
		// those ending in 2 hold new values, while absoluteduration3 holds the difference.
		// haschanged stays -1 except on adjusted rows.
		DynamicObjectType dt = this.getModel().getDataEntity().getDynamicObjectCollection("treeentryentity").getDynamicObjectType();
		DynamicObject adjustTask = new DynamicObject(dt);
		
		int hasChanged = -1;
		
		if(type == 1) {
			
			adjustTask.set("id", currentTask.getPkValue());
			adjustTask.set("pid",currentTask.get("pid"));
			adjustTask.set("seq",currentTask.get("seq"));
			
			// For a new task the old-side dates stay unset and the old duration is zero, so the
			// difference equals the new duration.
			adjustTask.set("task", currentTask);
			adjustTask.set("newtaskname", currentTask.getLocaleString("name").getLocaleValue());
			adjustTask.set("newtaskcontrollevel", currentTask.get("controllevel"));
			adjustTask.set("newtasktype", currentTask.get("tasktype"));
			adjustTask.set("newresponsibleperson", currentTask.get("responsibleperson"));
			
			
			adjustTask.set("planstarttime2", currentTask.getDate("planstarttime"));
			adjustTask.set("planendtime2", currentTask.getDate("planendtime"));
			adjustTask.set("aimfinishtime2", currentTask.getDate("aimfinishtime"));
			
			adjustTask.set("level1", currentTask.get("level"));
			
			BigDecimal duration1 = BigDecimal.ZERO;
			BigDecimal duration2 = currentTask.getBigDecimal("absoluteduration");
			
			adjustTask.set("absoluteduration1", duration1);
			adjustTask.set("absoluteduration2", duration2);
			adjustTask.set("absoluteduration3", duration2);

		}else if(type == 2) {
			
			adjustTask.set("id", currentTask.getPkValue());
			adjustTask.set("pid",currentTask.get("pid"));
			adjustTask.set("seq",currentTask.get("seq"));
			
			// The task column points at the pre-change task, while id, pid and seq come from the
			// current task so that the row sits in the current tree.
			adjustTask.set("task", currentTask.get("prechangetask"));
			adjustTask.set("newtaskname", currentTask.getLocaleString("name").getLocaleValue());
			adjustTask.set("newtaskcontrollevel", currentTask.get("controllevel"));
			adjustTask.set("newtasktype", currentTask.get("tasktype"));
			adjustTask.set("newresponsibleperson", currentTask.get("responsibleperson"));
			
			adjustTask.set("planstarttime1", preTask.getDate("planstarttime"));
			adjustTask.set("planstarttime2", currentTask.getDate("planstarttime"));
			adjustTask.set("planendtime1", preTask.getDate("planendtime"));
			adjustTask.set("planendtime2", currentTask.getDate("planendtime"));
			adjustTask.set("aimfinishtime1", preTask.getDate("aimfinishtime"));
			adjustTask.set("aimfinishtime2", currentTask.getDate("aimfinishtime"));
			
			adjustTask.set("level1", currentTask.get("level"));
			
			BigDecimal duration1 = preTask.getBigDecimal("absoluteduration");
			BigDecimal duration2 = currentTask.getBigDecimal("absoluteduration");
			
			adjustTask.set("absoluteduration1", duration1);
			adjustTask.set("absoluteduration2", duration2);
			// The difference is new minus old; for example, old 10 and new 12 give 2.
			adjustTask.set("absoluteduration3", duration2.subtract(duration1));
			
			hasChanged = 0;
			
			Date currentTaskStartTime = currentTask.getDate("planstarttime");
			Date preTaskStartTime = preTask.getDate("planstarttime");
			// A date counts as changed when exactly one side is null, or when both are set with
			// different millisecond values. A change in any of the three dates sets haschanged to
			// 1.
			if((currentTaskStartTime == null) != (preTaskStartTime == null)
					|| (currentTaskStartTime != null && currentTaskStartTime.getTime() != preTaskStartTime.getTime())) {
				hasChanged = 1;
			}
			
			Date currentTaskEndTime = currentTask.getDate("planendtime");
			Date preTaskEndTime = preTask.getDate("planendtime");
			if((currentTaskEndTime == null) != (preTaskEndTime == null)
					|| (currentTaskEndTime != null && currentTaskEndTime.getTime() != preTaskEndTime.getTime())) {
				hasChanged = 1;
			}
			
			Date currentTaskFinishTime = currentTask.getDate("aimfinishtime");
			Date preTaskFinishTime = preTask.getDate("aimfinishtime");
			if((currentTaskFinishTime == null) != (preTaskFinishTime == null)
					|| (currentTaskFinishTime != null && currentTaskFinishTime.getTime() != preTaskFinishTime.getTime())) {
				hasChanged = 1;
			}
			
		}else if(type == 3) {
			
			// Deleted rows take id and seq from the old task and set no pid.
			adjustTask.set("id", preTask.getPkValue());
			adjustTask.set("seq",preTask.get("seq"));
			
			adjustTask.set("task", preTask);
			adjustTask.set("newtaskname", preTask.getLocaleString("name").getLocaleValue());
			adjustTask.set("newtaskcontrollevel", preTask.get("controllevel"));
			adjustTask.set("newtasktype", preTask.get("tasktype"));
			adjustTask.set("newresponsibleperson", preTask.get("responsibleperson"));
			
			adjustTask.set("planstarttime1", preTask.getDate("planstarttime"));
			adjustTask.set("planendtime1", preTask.getDate("planendtime"));
			adjustTask.set("aimfinishtime1", preTask.getDate("aimfinishtime"));
			
			adjustTask.set("level1", preTask.get("level"));

			BigDecimal duration1 = preTask.getBigDecimal("absoluteduration");
			BigDecimal duration2 = BigDecimal.ZERO;
			
			adjustTask.set("absoluteduration1", duration1);
			adjustTask.set("absoluteduration2", duration2);
			// The difference column holds the old duration itself, not its negative.
			adjustTask.set("absoluteduration3", duration1);
		}
		
		adjustTask.set("haschanged", hasChanged);
		
		return adjustTask;
	}
	
	protected void initStyleTreeEntity(TreeEntryGrid grid) {
		if(grid == null) return;
			
		// Rows are read from the grid's model in display order, so index i matches the grid row
		// passed to setCellTextColor.
		IDataModel model = grid.getModel();
		DynamicObjectCollection rows = model.getEntryEntity("treeentryentity");
		DynamicObject row;
		
		for (int i = 0; i < rows.size(); i++) {
			row = rows.get(i);
			
			int type = row.getInt("statusvalue");
			
			// Only adjusted rows are colored, and only on the new-side column: earlier than the
			// old value is green, later is red, equal is black.
			if(type != 2) continue;
			
			Date start1 = row.getDate("planstarttime1");
			Date start2 = row.getDate("planstarttime2");
			if(start1 != null && start2 != null) {
				String color = "black";
				if(start2.before(start1)) {
					color = "green";
				} else if(start2.after(start1)) {
					color = "red";
				}
				setCellTextColor(grid, i, "planstarttime2", color);
			}
			
			Date end1 = row.getDate("planendtime1");
			Date end2 = row.getDate("planendtime2");
			if(end1 != null && end2 != null) {
				String color = "black";
				if(end2.before(end1)) {
					color = "green";
				} else if(end2.after(end1)) {
					color = "red";
				}
				setCellTextColor(grid, i, "planendtime2", color);
			}
			
			Date aim1 = row.getDate("aimfinishtime1");
			Date aim2 = row.getDate("aimfinishtime2");
			if(aim1 != null && aim2 != null) {
				String color = "black";
				if(aim2.before(aim1)) {
					color = "green";
				} else if(aim2.after(aim1)) {
					color = "red";
				}
				setCellTextColor(grid, i, "aimfinishtime2", color);
			}
			
			BigDecimal abs1 = row.getBigDecimal("absoluteduration1");
			BigDecimal abs2 = row.getBigDecimal("absoluteduration2");
			// Durations are compared only when both are nonzero. The sign of new minus old picks
			// the color; for example, going from 8 to 5 gives green.
			if(abs1 != null && abs2 != null && abs1.compareTo(BigDecimal.ZERO) != 0 && abs2.compareTo(BigDecimal.ZERO) != 0) {
				BigDecimal dvalue = abs2.subtract(abs1);
				String color = "black";
				if(dvalue.compareTo(BigDecimal.ZERO) < 0) {
					color = "green";
				} else if(dvalue.compareTo(BigDecimal.ZERO) > 0) {
					color = "red";
				}
				setCellTextColor(grid, i, "absoluteduration3", color);
			}
		}		
	}
	
	/**
	 * Sends a single-cell style on each call, whereas afterBindData collects its styles and sends
	 * them together.
	 */
	protected void setCellTextColor(EntryGrid grid, int rowIndex, String fieldKey, String color) {
		CellStyle statusStyle = new CellStyle();
		statusStyle.setRow(rowIndex);
		statusStyle.setFieldKey(fieldKey);
		statusStyle.setForeColor(color);
		
		List<CellStyle> statusStyles = new ArrayList<>();
		statusStyles.add(statusStyle);
		
		grid.setCellStyle(statusStyles);
	}
	
	/**
	 * Sets the row background by type: green for 1, orange for 2, gray for any other value.
	 */
	protected void setRowBgColor(TreeEntryGrid grid, int rowIndex, int type) {
		if(type == 1) {
			grid.setRowBackcolor("green", new int[] {rowIndex});
		} else if(type == 2) {
			grid.setRowBackcolor("orange", new int[] {rowIndex});
		} else {
			grid.setRowBackcolor("gray", new int[] {rowIndex});
		}
	}
	
}
