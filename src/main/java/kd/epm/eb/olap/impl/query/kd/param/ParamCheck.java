/*
 * Answers whether a query involves the entity dimension by checking a flag that
 * ParamManager.initParams stores.
 */
package kd.epm.eb.olap.impl.query.kd.param;

/**
 * 检查参数字典是否有效的工具类
 */
public class ParamCheck implements IParamCheck {

    private ParamManager paramManager = null;

    protected ParamManager getParamManager() {
        return this.paramManager;
    }

    public ParamCheck(ParamManager paramManager) {
        this.paramManager = paramManager;
    }

    /**
     * 是否查询单位维度数据。
     *
     * @return True:查询单位维度；False:不查询单位维度
     */
    @Override
    public boolean hasOrgDim() {
        // Any non-null value counts, so the flag's text is never compared; a missing manager means
        // false.
        return getParamManager() != null
                && getParamManager().getParamValue("HAS_ORG_DIMENSION") != null;
    }

}
