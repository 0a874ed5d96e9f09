/*
 * Static helpers for rule functions. One swaps member keys held in function values for serialized
 * member data, and the other tests whether a key has the function-key form.
 */
package kd.epm.eb.olap.impl.utils.rule;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

/**
 *  function helper
 */
public class FunctionServiceHelper {

	public static final String FUNCTION_EXPR_TAG = "^F`[a-zA-Z]*`[0-9]*";

	/**
	 * Replaces values through the entries of getAllValues(); only String values that are keys in
	 * formulaMembs change, and each becomes the Base64 serialization of the matching member.
	 */
	public static void fillFormulaMembToFunction(Map<String, FormulaMemberPojo> formulaMembs, Map<String, IRuleFunction> allFunctionInfo){
		allFunctionInfo.forEach((k,ruleFunction)->{
			for(Map.Entry<String,Object> vals : ruleFunction.getAllValues().entrySet()){
				if(vals.getValue()!=null && vals.getValue() instanceof String){
					String memberKey = (String) vals.getValue();

					FormulaMemberPojo membInfo = formulaMembs.get(memberKey);
					if(membInfo!=null){
						vals.setValue(SerializationUtils.serializeToBase64(membInfo));
					}
				}
			}
		});
	}

	/**
	 * String.matches needs the whole key to match: "F`Sum`12" returns true, "F`Sum`12x" returns
	 * false, and null returns false.
	 */
	public static boolean isFunctionKey(String key){
		if(key!=null){
			if(key.matches(FUNCTION_EXPR_TAG)){
				return true;
			}
		}
		return false;
	}
}
