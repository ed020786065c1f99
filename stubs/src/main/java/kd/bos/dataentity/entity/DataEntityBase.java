/* Stand-in for the Kingdee Cosmic platform's DataEntityBase: the base of data objects, which have a primary-key value and are serializable. */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public abstract class DataEntityBase implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract Object getPkValue();
}
