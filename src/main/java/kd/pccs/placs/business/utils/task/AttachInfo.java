/*
 * Immutable pair of an attachment's display name and access URL, the element type of
 * AttachmentClassification's groups.
 */
package kd.pccs.placs.business.utils.task;

/**
 * 一个附件：名称与访问地址
 */
public class AttachInfo {

    private final String name;

    private final String url;

    public AttachInfo(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
