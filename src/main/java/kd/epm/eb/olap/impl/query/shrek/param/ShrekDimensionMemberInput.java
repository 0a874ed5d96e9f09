/*
 * Dimension member input for Shrek that identifies each member and its parent by member number,
 * typed as strings. Creation is delegated unchanged to DimensionMemberInput.of.
 */
package kd.epm.eb.olap.impl.query.shrek.param;

import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IMemberFilter;
import kd.epm.eb.olap.impl.query.kd.param.DimensionMemberInput;

public class ShrekDimensionMemberInput extends DimensionMemberInput {

    private static final long serialVersionUID = 4570969461436167591L;

    @Override
    public Input of(IKDOlapRequest queryParam, IKDCube cube, Dimension dimension,  IMemberFilter memberFilter,Map<String, Long> dimViews){
        // Adds no behaviour; the Shrek differences come only from the four overrides below.
        return super.of(queryParam,cube,dimension,memberFilter,dimViews);
    }

    @Override
    protected Object getId(Member member) {
        // Members are keyed by number, so ids and parents are both strings, consistent with
        // getIdType and getParentType.
        return member.getNumber();
    }

    @Override
    protected DataType getIdType() {
        return DataType.StringType;
    }

    @Override
    protected Object getParent(Member member) {
        // A null member gives a null parent instead of throwing.
        return member!=null?member.getParentNumber():null;
    }

    @Override
    protected DataType getParentType() {
        return DataType.StringType;
    }
}
