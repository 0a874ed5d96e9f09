/*
 * Stand-in for the sibling module's dimension view (kd.epm.eb.common.cache.impl.View): a tree over the dimension's
 * members; the seed view's "members" tree names member numbers and each node carries the dimension member's attributes.
 */
package kd.epm.eb.common.cache.impl;

import com.alibaba.fastjson.JSONObject;

public class View extends AbstractTree {

    View(JSONObject seed, Dimension dimension) {
        super(seed.getLong("id"), seed.getString("number"), seed.getString("name"));
        build(seed.getJSONArray("members"), null, node -> {
            Member base = dimension.getMember(node.getString("number"));
            return base == null ? null : new Member(base.data());
        });
    }
}
