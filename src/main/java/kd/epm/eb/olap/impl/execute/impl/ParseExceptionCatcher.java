/*
 * Central place for rule-parsing error messages. Each throw method raises a ParseException and
 * never returns normally. All but throwUnsupportedFunction use text loaded through ResManager by
 * resource key. The load methods only return localized strings and leave callers to decide how to
 * report them.
 */
package kd.epm.eb.olap.impl.execute.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class ParseExceptionCatcher {

    /**
     * 关系函数必须嵌套在SumRange函数中使用
     */
    public static void throwNotInSumRange() {
        // Declared void but always throws, so a call can end a failing branch without any return
        // value.
        throw new ParseException(ResManager.loadKDString("关系函数必须嵌套在SumRange函数中使用", "ParseExceptionCatcher_1", "epm-eb-olap"));
    }

    public static void throwDimensionDiffersFromParent(String parentDimNumber, String dimNumber) {
        // The format takes dimNumber as %1 and parentDimNumber as %2, the reverse of the parameter
        // order. For example, arguments ("Entity", "Account") report the current dimension as
        // Account and the parent as Entity.
        throw new ParseException(ResManager.loadResFormat("关系函数嵌套时，维度必须与父函数相同。当前函数维度(%1),父函数维度(%2),", "ParseExceptionCatcher_3", "epm-eb-olap", dimNumber, parentDimNumber));
    }

    public static void throwSumRangeDimensionConflict() {
        throw new ParseException(ResManager.loadKDString("SumRange中主维度成员指定的成员范围与关系函数中指定的维度有冲突", "ParseExceptionCatcher_2", "epm-eb-olap"));
    }

    public static void throwDimensionNotInDataSet() {
        throw new ParseException(ResManager.loadKDString("当前规则中科目成员所在数据集中不包含关系函数中指定的维度", "ParseExceptionCatcher_4", "epm-eb-olap"));
    }

    public static void throwUnsupportedFunction(String className) {
        // Not localized. For example, className "Foo" gives "unsupported function type:Foo", with
        // no space after the colon.
        throw new ParseException("unsupported function type:" + className);
    }

    /**
     * @return 关系函数不能跨数据集
     */
    public static String loadNoLink() {
        // Returns text instead of throwing, as every load method below does; the caller owns the
        // reporting.
        return ResManager.loadKDString("关系函数不能跨数据集", "ParseExceptionCatcher_6", "epm-eb-olap");
    }
    
    /**
     * @return SumRange函数不能跨数据集
     */
    public static String loadNotDataSetString() {
        return ResManager.loadKDString("SumRange函数不能跨数据集", "ParseExceptionCatcher_10", "epm-eb-olap");
    }

    /**
     * @return SumRange函数不能与期间偏移变量共同使用
     */
    public static String loadNotPeriodOffset() {
        return ResManager.loadKDString("SumRange函数不能与期间偏移变量共同使用", "ParseExceptionCatcher_5", "epm-eb-olap");
    }


    /**
     * @return SumRange函数第一个参数必须是成员
     */
    public static String loadSumParam1Error() {
        return ResManager.loadKDString("SumRange函数第一个参数必须是成员", "ParseExceptionCatcher_11", "epm-eb-olap");
    }

    /**
     * @return SumRange函数第二个参数必须是关系函数
     */
    public static String loadSumParam2Error() {
        return ResManager.loadKDString("SumRange函数第二个参数必须是关系函数", "ParseExceptionCatcher_12", "epm-eb-olap");
    }

    /**
     * @return Attribute函数第二个参数必须返回集合
     */
    public static String loadAttributeParam2Error() { // Attribute函数第二个参数必须返回集合
        // The trailing comment on the signature repeats the message this returns.
        return ResManager.loadKDString("Attribute函数第二个参数必须返回集合", "ParseExceptionCatcher_13", "epm-eb-olap");
    }

    /**
     * @return Parent函数第二个参数必须返回成员
     */
    public static String loadParentParam2Error() { // Parent函数第二个参数必须返回成员
        return ResManager.loadKDString("Parent函数第二个参数必须返回成员", "ParseExceptionCatcher_14", "epm-eb-olap");
    }

    /**
     * @return Relative函数第二个参数必须返回集合
     */
    public static String loadRelativeParam2Error() { // Relative函数第二个参数必须返回集合
        return ResManager.loadKDString("Relative函数第二个参数必须返回集合", "ParseExceptionCatcher_15", "epm-eb-olap");
    }

    /**
     * @return Sibling函数第二个参数必须返回成员
     */
    public static String loadSiblingParam2Error() { // Sibling函数第二个参数必须返回成员
        return ResManager.loadKDString("Sibling函数第二个参数必须返回成员", "ParseExceptionCatcher_16", "epm-eb-olap");
    }

}
