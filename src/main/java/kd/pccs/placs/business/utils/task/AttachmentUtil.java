/*
 * Builds a new bd_attachment object from a bos_attachment record and returns it unsaved, so
 * storing it is up to the caller.
 */
package kd.pccs.placs.business.utils.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 附件工具
 */
public class AttachmentUtil {

    /**
     * 附件面板的附件（bos_attachment）转为附件字段的附件（bd_attachment）：名称、编码、大小、类型（扩展名）、
     * 修改时间，文件地址为附件的文件 id
     */
    public static DynamicObject convertToBDAttachment(DynamicObject bosAttachment) {
        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        attachment.set("name", bosAttachment.getString("fattachmentname"));
        attachment.set("number", bosAttachment.getString("fnumber"));
        // Size is copied as the raw value, without a type conversion.
        attachment.set("size", bosAttachment.get("fattachmentsize"));
        attachment.set("type", bosAttachment.getString("fextname"));
        // The target's create time takes the source's modification time.
        attachment.set("createtime", bosAttachment.getDate("fmodifytime"));
        // The url field receives the source's file id, not a full address.
        attachment.set("url", bosAttachment.getString("ffileid"));
        return attachment;
    }
}
