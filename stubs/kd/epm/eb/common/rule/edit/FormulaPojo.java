/*
 * Stand-in for the sibling module's edited formula member expression (kd.epm.eb.common.rule.edit.FormulaPojo): the member number
 * of the main dimension and the members of the other dimensions; a bean.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FormulaPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String numberString;
    private List<FormulaMembPojo> notMainMemberList = new ArrayList<>();

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public List<FormulaMembPojo> getNotMainMemberList() {
        return notMainMemberList;
    }
}
