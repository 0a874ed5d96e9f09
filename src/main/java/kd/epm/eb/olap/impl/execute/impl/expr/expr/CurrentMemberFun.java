/*
 * Represents a function that refers to the current member of one dimension, identified by
 * getDimNumber(). It renders as that dimension's short number followed by .CurrentMember in MDX,
 * and as a single @CurrMBR(name) panel in the editor. Shrek output and range analysis are rejected
 * with KDBizException. doCheck permits it only inside a sum function, on a dimension of the
 * current data set, and matching the dimension of its parent expression.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class CurrentMemberFun extends SingleMemberExpr {

	@Override
	public String toMdx(Environment env) {
		IModelCacheHelper modelCache = env.getModelCache();
		Dimension dimension = modelCache.getDimension(this.getDimNumber());
		// The dimension is looked up through the model cache in env, so that cache must already
		// hold this dimension number.
		return "`"+dimension.getShortNumber()+"`.CurrentMember";
	}
	
	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		
		int seq = 0;
		// Only one panel is produced, so the sequence stays 0 and the key is the function key with
		// "0" appended.
		ExprPanel panel = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
		Dimension dimension = env.getModelCache().getDimension(
				this.getDimNumber());
		panel.addShowStringAndValue("@CurrMBR(" + dimension.getName() + ")", null);
		panel.addBackStageKeyAndSeq(getFunKey(), seq);
		panels.add(panel);
		
		return panels;
	}
	
	@Override
	public String toShrekString(Environment env) {
		throw new KDBizException("unsupported toShrek");
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange,Evaluator evaluator) {
		throw new KDBizException("unsupported analyze");
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		// When checking is disabled for this environment, none of the placement rules below are
		// applied.
		if(!env.isEnable()){
			return;
		}
		// The checks run in a fixed order, so the first rule broken decides which exception is
		// thrown: outside a sum function, then a dimension already selected by the sum range, then
		// a dimension missing from the data set.
		if(!env.isParentsHasSumFun()){ 
			ParseExceptionCatcher.throwNotInSumRange(); //不能独立使用
		}
		String currentFunDimNumber = this.getDimNumber();
		if(env.getSumMemberSelectDimensions().contains(currentFunDimNumber)){ 
			ParseExceptionCatcher.throwSumRangeDimensionConflict(); //无效
		}
		if(!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)){
			ParseExceptionCatcher.throwDimensionNotInDataSet(); //维度不存在，或者已经被移除
		}
		IExpress parentExpress = env.getParentExpress();
		// With no parent expression the dimension match is skipped. Otherwise the parent's
		// dimension number, taken from ParseUtils, must equal this function's dimension number.
		if(parentExpress!=null){
			String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress);
			if(!currentFunDimNumber.equals(parentDimNumber)) {
				ParseExceptionCatcher.throwDimensionDiffersFromParent(parentDimNumber, this.getDimNumber()); //维度选择错误
			}
		}
	}

	@Override
	public String toMdx() {
		return null;
	}
}
