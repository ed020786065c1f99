/*
 * Three mutable lists of AttachInfo, grouped as images, videos and others. The getters return the
 * lists themselves, so callers fill a group by adding to the returned list.
 */
package kd.pccs.placs.business.utils.task;

import java.util.ArrayList;
import java.util.List;

/**
 * 附件按类型分组：图片、视频、其他。各组开始为空，分类时往里加
 */
public class AttachmentClassification {

    private final List<AttachInfo> imageUrls = new ArrayList<>(10);

    private final List<AttachInfo> videoUrls = new ArrayList<>(10);

    private final List<AttachInfo> otherUrls = new ArrayList<>(10);

    public List<AttachInfo> getImageUrls() {
        return imageUrls;
    }

    public List<AttachInfo> getVideoUrls() {
        return videoUrls;
    }

    public List<AttachInfo> getOtherUrls() {
        return otherUrls;
    }
}
