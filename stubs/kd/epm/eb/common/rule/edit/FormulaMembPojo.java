/* Stand-in for the sibling module's edited formula member (kd.epm.eb.common.rule.edit.FormulaMembPojo): a dimension and the member's id as text; a bean. */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

public class FormulaMembPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private String memberIdString;

    public String getDimNumber() {
        return dimNumber;
    }

    public String getMemberIdString() {
        return memberIdString;
    }
}
