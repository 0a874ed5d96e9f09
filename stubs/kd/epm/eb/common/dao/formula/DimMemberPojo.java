/* Stand-in for the sibling module's formula member of one dimension (kd.epm.eb.common.dao.formula.DimMemberPojo): a JSON bean. */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

public class DimMemberPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private String dimShortNumber;
    private String number;
    private String dataModelNumber;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimShortNumber() {
        return dimShortNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The number of the dataset (data model) the member's value is read from; may be empty. */
    public String getDataModelNumber() {
        return dataModelNumber;
    }

    public void setDataModelNumber(String dataModelNumber) {
        this.dataModelNumber = dataModelNumber;
    }
}
