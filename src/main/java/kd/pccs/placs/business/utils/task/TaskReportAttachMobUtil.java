/*
 * Sorts attachment records into image, video and other groups of name-and-URL entries for the
 * mobile report view. Both public entry points pass each record to add, which chooses the group
 * from the extension found by getType. classify first unwraps multi-select attachment fields.
 */
package kd.pccs.placs.business.utils.task;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 移动端汇报附件
 */
public class TaskReportAttachMobUtil {

    /**
     * 图片的扩展名
     */
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    /**
     * 视频的扩展名
     */
    private static final List<String> VIDEO_TYPES = Arrays.asList("mp4", "mov", "avi", "wmv", "flv", "3gp", "m4v");

    /**
     * 附件（bd_attachment）按类型分为图片、视频、其他，各组保持原来的顺序
     */
    public static AttachmentClassification classifyAttachments(List<DynamicObject> attachments) {
        AttachmentClassification classification = new AttachmentClassification();
        for (DynamicObject attachment : attachments) {
            add(classification, attachment);
        }
        return classification;
    }

    /**
     * 各附件字段（多选的 bd_attachment）里的附件按类型分为图片、视频、其他
     */
    public static AttachmentClassification classify(List<DynamicObjectCollection> attachmentFields) {
        AttachmentClassification classification = new AttachmentClassification();
        for (DynamicObjectCollection attachmentField : attachmentFields) {
            // Null fields, and rows without a referenced attachment, are skipped instead of being
            // added to the other group.
            if (attachmentField == null) {
                continue;
            }
            for (DynamicObject row : attachmentField) {
                DynamicObject attachment = row.getDynamicObject("fbasedataid");
                if (attachment != null) {
                    add(classification, attachment);
                }
            }
        }
        return classification;
    }

    private static void add(AttachmentClassification classification, DynamicObject attachment) {
        String name = attachment.getString("name");
        AttachInfo attachInfo = new AttachInfo(name, attachment.getString("url"));
        // The type is already lowercased and free of a leading dot, so both lists hold lowercase
        // extensions only.
        String type = getType(attachment);
        if (IMAGE_TYPES.contains(type)) {
            classification.getImageUrls().add(attachInfo);
        } else if (VIDEO_TYPES.contains(type)) {
            classification.getVideoUrls().add(attachInfo);
        } else {
            classification.getOtherUrls().add(attachInfo);
        }
    }

    /**
     * 附件的类型：附件的扩展名，没有时取名称的扩展名，小写
     */
    private static String getType(DynamicObject attachment) {
        String type = attachment.getString("type");
        if (type == null || type.isEmpty()) {
            String name = attachment.getString("name");
            // Without a stored type, the text after the last dot of the name is used; a missing
            // name or a name without a dot gives an empty type, which falls into the other group.
            // Example: the name Site.Photo.JPG gives JPG.
            type = name == null || name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
        }
        // A stored type such as .MP4 becomes mp4 and lands in the video group.
        return type.startsWith(".") ? type.substring(1).toLowerCase() : type.toLowerCase();
    }
}
