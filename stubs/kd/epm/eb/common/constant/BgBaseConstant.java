/* Stand-in for the sibling module's base constants (kd.epm.eb.common.constant.BgBaseConstant): the database route of the budget tables. */
package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

public final class BgBaseConstant {
    public static final DBRoute epm = DBRoute.of("epm");

    private BgBaseConstant() {
    }
}
