/*
 * Holds the owning task id for one row of the multi-select transaction type table.
 */
package kd.pccs.placs.formplugin.model;

/**
 * 任务多选事务类型子表（t_placs_multitxtype）的一行
 */
public class MulitTxType {

    /**
     * 所属任务 id
     */
    private Long fEntryId;

    public Long getfEntryId() {
        return fEntryId;
    }

    public void setfEntryId(long fEntryId) {
        this.fEntryId = fEntryId;
    }
}
