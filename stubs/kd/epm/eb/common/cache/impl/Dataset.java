/* Stand-in for the sibling module's cached dataset (kd.epm.eb.common.cache.impl.Dataset): id, number and name. */
package kd.epm.eb.common.cache.impl;

import kd.bos.dataentity.entity.DynamicObject;

public class Dataset extends BaseCache {

    public Dataset(Long id, String number) {
        super(id, number, number);
    }

    Dataset(Long id, String number, String name) {
        super(id, number, name);
    }

    /** From an eb_dataset record. */
    public static Dataset of(DynamicObject record) {
        return record == null ? null : new Dataset(record.getLong("id"), record.getString("number"), record.getString("name"));
    }
}
