/* Stand-in for the sibling module's formula member (kd.epm.eb.common.dao.formula.FormulaMemberPojo): one member key of a formula and its members per dimension. */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FormulaMemberPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String memberKey;
    private final List<DimMemberPojo> refDimMembers = new ArrayList<>();

    public FormulaMemberPojo(String memberKey) {
        this.memberKey = memberKey;
    }

    public List<DimMemberPojo> getRefDimMembers() {
        return refDimMembers;
    }
}
