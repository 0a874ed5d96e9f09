/*
 * Pairs a dimension number with a set of member numbers; the constructor and setter keep the
 * caller's set itself, so later changes to it show through.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.Set;

public class MultiFormulaMemberDto {

    private String dimNumber;
    private Set<String> memNumber;

    public MultiFormulaMemberDto(String dimNumber, Set<String> memNumber ) {
        this.dimNumber = dimNumber;
        this.memNumber = memNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Set<String> getMemNumber() {
        return memNumber;
    }

    public void setMemNumber(Set<String> memNumber) {
        this.memNumber = memNumber;
    }
}
