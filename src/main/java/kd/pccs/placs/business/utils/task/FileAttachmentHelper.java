/*
 * Copies the attachment records of one bill's panel onto another bill's panel. Source records are
 * selected by bill id, form id and panel. Each copy is a new bos_attachment row pointing at the
 * same stored file id, so only metadata rows are added and both bills share the file. All copies
 * are saved together in one call.
 */
package kd.pccs.placs.business.utils.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 任务附件工具
 */
public class FileAttachmentHelper {

    /**
     * 附件
     */
    private static final String BOS_ATTACHMENT = "bos_attachment";

    /**
     * 把单据A附件面板的附件复制到单据B的附件面板（同一文件）
     *
     * @param srcFormId  来源单据标识
     * @param srcBillId  来源单据ID
     * @param srcPanel   来源附件面板标识
     * @param destFormId 目标单据标识
     * @param destBillId 目标单据ID
     * @param destPanel  目标附件面板标识
     */
    public static void copyFileFromAToB(String srcFormId, Object srcBillId, String srcPanel, String destFormId,
            Object destBillId, String destPanel) {
        // Bill ids are compared and stored as text in finterid, so numeric and string ids match
        // the same way.
        QFilter filter = new QFilter("finterid", "=", String.valueOf(srcBillId));
        filter.and(new QFilter("fbilltype", "=", srcFormId));
        filter.and(new QFilter("fattachmentpanel", "=", srcPanel));
        // Only the listed fields are loaded, and these are the ones copied below.
        DynamicObject[] attachments = BusinessDataServiceHelper.load(BOS_ATTACHMENT,
                "ffileid,fattachmentname,faliasfilename,fextname,fattachmentsize,fdescription", new QFilter[]{filter});
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject attachment : attachments) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(BOS_ATTACHMENT);
            // Each copy gets a fresh random number and the current create and modify times, while
            // name, alias, extension, size, description and file id come from the source.
            copy.set("fnumber", UUID.randomUUID().toString());
            copy.set("fbilltype", destFormId);
            copy.set("fattachmentpanel", destPanel);
            copy.set("finterid", String.valueOf(destBillId));
            copy.set("fmodifytime", new Date());
            copy.set("fcreatetime", new Date());
            copy.set("faliasfilename", attachment.getString("faliasfilename"));
            copy.set("fattachmentname", attachment.getString("fattachmentname"));
            copy.set("fextname", attachment.getString("fextname"));
            copy.set("fattachmentsize", attachment.get("fattachmentsize"));
            copy.set("fdescription", attachment.getString("fdescription"));
            copy.set("ffileid", attachment.getString("ffileid"));
            copies.add(copy);
        }
        // Nothing is saved when the source panel has no attachments.
        if (!copies.isEmpty()) {
            SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
        }
    }
}
