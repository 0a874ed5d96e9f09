package kd.epm.eb.olap.impl.query.kd.param;

/**
 * <p>
 *       读入数据校验
 */


public interface IParamCheck {
    /**
     * 是否包含组织维度
     * @return
     */
    public boolean hasOrgDim();
}
