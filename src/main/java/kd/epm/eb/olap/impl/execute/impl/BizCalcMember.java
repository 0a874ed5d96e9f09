/*
 * Serializable holder for a formula and three string lookup maps, filled through setters and read
 * back through getters. All four fields start null, so each getter returns null until its setter
 * is called. As an ICalcMember it supplies no MDX text.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.io.Serializable;
import java.util.Map;

import kd.epm.eb.olap.impl.execute.dao.FormulaPojo;
import kd.epm.eb.olap.impl.execute.face.ICalcMember;

public class BizCalcMember implements ICalcMember, Serializable {

    /**
     * Fixed, so serialized instances stay readable across builds as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 3008381189126338203L;

    /**
     * Serialization also writes calc and the three maps, so the objects placed in them must
     * themselves be serializable.
     */
    private FormulaPojo calc = null;

    public void setCalc(FormulaPojo calc) {
        this.calc = calc;
    }

    public FormulaPojo getCalc() {
        return calc;
    }

    private Map<String, Map<String, String>> mdxNumMap = null;

    public void setMdxNumMap(Map<String, Map<String, String>> mdxNumMap) {
        this.mdxNumMap = mdxNumMap;
    }

    public Map<String, Map<String, String>> getMdxNumMap() {
        return mdxNumMap;
    }

    private Map<String, String> srcFieldMap = null;

    public void setSrcFieldMap(Map<String, String> srcFieldMap) {
        this.srcFieldMap = srcFieldMap;
    }

    public Map<String, String> getSrcFieldMap() {
        return srcFieldMap;
    }

    private Map<String, Map<String, String>> numInnMap = null;

    public void setNumInnMap(Map<String, Map<String, String>> numInnMap) {
        this.numInnMap = numInnMap;
    }

    public Map<String, Map<String, String>> getNumInnMap() {
        return numInnMap;
    }

    @Override
    public String getCalcMdx() {
        // Returns null whatever the fields hold.
        return null;
    }

}
