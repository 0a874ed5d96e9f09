/* Stand-in for the platform's record list (kd.bos.dataentity.entity.DynamicObjectCollection): a list of DynamicObject. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
}
