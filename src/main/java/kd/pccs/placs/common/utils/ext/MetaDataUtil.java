/*
 * Builds entity numbers from an app code and a name, and reads from the metadata cache an entity's
 * main type, an entry's row type or a sub-entry's row type.
 */
package kd.pccs.placs.common.utils.ext;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * 元数据工具：实体编码与实体、分录类型
 */
public class MetaDataUtil {

    /**
     * 实体编码：应用编码_名称，如 placs_task
     */
    public static String getEntityId(String appId, String name) {
        return appId + "_" + name;
    }

    public static MainEntityType getDT(String appId, String name) {
        return EntityMetadataCache.getDataEntityType(getEntityId(appId, name));
    }

    /**
     * 分录行的类型
     */
    public static DynamicObjectType getEntryDT(String appId, String name, String entryKey) {
        // The property is cast to EntryProp, so entryKey must name an entry property; the
        // sub-entry lookup applies the same step to the entry's row type.
        return ((EntryProp) getDT(appId, name).getProperty(entryKey)).getItemType();
    }

    /**
     * 子分录行的类型
     */
    public static DynamicObjectType getSubEntryDT(String appId, String name, String entryKey, String subEntryKey) {
        return ((EntryProp) getEntryDT(appId, name, entryKey).getProperty(subEntryKey)).getItemType();
    }
}
