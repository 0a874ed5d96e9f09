/*
 * Builds the error text for a formula part of unsupported type.
 */
package kd.epm.eb.olap.impl.execute.impl;

public class CalcErrorInfo {
	
	public static String formulaError(String othererr){
		
		return "formula parse error: unsupported type "+othererr;
		
	}

}
