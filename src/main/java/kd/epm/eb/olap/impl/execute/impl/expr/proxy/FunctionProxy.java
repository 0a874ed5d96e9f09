/*
 * Parses two function notations into OtherFun objects: member functions written
 * MBR:[F`name`number] with an optional argument list, and @Round(x,y). Member function arguments
 * are cut at top-level commas by split, and each one is parsed with Parse2RPN. Round has both
 * arguments checked for allowed kinds and range. verify and isFunction recognise only the MBR
 * form. parse also accepts @ text, but returns null for any @ function other than Round.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 函数工具类
 *
 */
public class FunctionProxy{
	
	/**
	 * Both patterns require an MBR:[F`letters`digits] key, and TAG1 also requires a parenthesised
	 * argument list, as in "MBR:[F`Sum`12](a,b)".
	 */
	public static final String FUNCTION_EXPR_TAG1 = "^MBR:\\[F`[a-zA-Z]*`[0-9]*\\]\\(.*?\\)$";
	public static final String FUNCTION_EXPR_TAG2 = "^MBR:\\[F`[a-zA-Z]*`[0-9]*\\]$";
	/**
	 * Has no end anchor, so any text that merely starts with a key like F`Sum`12 matches.
	 */
	public static final String FUNCTION_EXPR_TAG3 = "^F`[a-zA-Z]*`[0-9]*";//函数Key模式匹配

	public static OtherFun parse(String functionStr) throws ParseException {
		if(StringUtils.isEmpty(functionStr)) {
			return null;
		}
		OtherFun otherFun = getFunction(functionStr);
		if(checkFunction(otherFun)) {
			return otherFun;
		}
		return null;
	}
	
	public static boolean isFunction(String functionStr) {
		return verify(functionStr);
	}
	
	public static boolean verify(String functionStr) {
		if(StringUtils.isEmpty(functionStr)) {
			return false;
		}
		return functionStr.trim().matches(FUNCTION_EXPR_TAG1) 
				|| functionStr.trim().matches(FUNCTION_EXPR_TAG2);
	}
	
	/**
	 * 获取函数表达式
	 */
	protected static OtherFun getFunction(String functionStr) throws ParseException {
		String _functionStr = functionStr.trim();
		checkFunctionFormat(_functionStr);
		
		return getFunctionExpr(_functionStr);
	}
	
	private static OtherFun getFunctionExpr(String _functionStr) throws ParseException {
		return (OtherFun) getFunctionExpress(_functionStr,null);
	}
	
	/**
	 * 解析函数表达式：@Round(x,y) 形式，或 MBR:[F`名称`编号](参数...) 形式的成员函数
	 * @param _functionStr
	 * @param functionname
	 * @return
	 * @throws ParseException
	 */
	private static Object getFunctionExpress(String _functionStr,String functionname) throws ParseException {
		OtherFun funcExpr = new OtherFun();
		if(_functionStr.startsWith("@")){//@Round(x,y)没有key
			final String ROUND_FUNCTION = "Round";// Round()函数名称
			int startIndex = _functionStr.indexOf('@');//"@"出现的位置
			// The name is the text between '@' and the first '(', so "@Round(a+b,2)" gives
			// "Round"; a '(' must follow the name.
			int endIndex = _functionStr.indexOf('(');
			int lastIndex = _functionStr.lastIndexOf(')');// 最后一个")"的位置
			String functionName = _functionStr.substring(startIndex+1, endIndex);// 获取函数名称，同时作为函数key
			funcExpr.setFunctionName(functionName);
			funcExpr.setFunctionKey(functionName);
			funcExpr.setParams(new ArrayList());
			
			// The comparison is case-sensitive, so "@round(...)" falls to the null branch below.
			if(functionName.equals(ROUND_FUNCTION)){/** 若为Round()函数，则对第二个参数提取*/

				// The second argument is taken after the last comma, so commas inside the first
				// argument do not split it: in "@Round(F(a,b),2)" it is "2".
				int lastParamIndex = _functionStr.lastIndexOf(',');
				String lastPerm = _functionStr.substring(lastParamIndex+1, lastIndex);//提取第二个参数
				if(lastPerm.trim().equals(""))
					lastPerm = "0";//存在 @Round(x, ) 格式
				Parse2RPN parse2RPN = new Parse2RPN(lastPerm);
				parse2RPN.parse();
				IExpress iExpre = parse2RPN.getExpr();
				// The second argument must be a number with no fraction digits, from 0 to 10
				// inclusive: "2" is kept, "2.0" fails the scale check and "11" fails the range
				// check.
				if(iExpre instanceof NumberExpr){//判断第二个参数为数字
					BigDecimal val = (BigDecimal) ((NumberExpr)iExpre).getNumber();
					if(val.scale()>0) throw new KDBizException(ResManager.loadKDString("Round函数第二个参数不可为小数","FunctionProxy_0","epm-eb-olap",new Object[]{}));
					if(val.compareTo(BigDecimal.ZERO)<0||val.compareTo(BigDecimal.TEN)>0 )
							throw new KDBizException(ResManager.loadKDString("Round函数第二个参数的只能大于等于0且小于等于10","FunctionProxy_1","epm-eb-olap",new Object[]{}));
					else funcExpr.getParams().add(0, iExpre);
				}
				else{
					throw new KDBizException(ResManager.loadKDString("Round函数第二个参数类型不对","FunctionProxy_3","epm-eb-olap",new Object[]{}));
				}
				// The first argument is the text between the first '(' and the last comma; because
				// both arguments are inserted at index 0, the second before the first, the final
				// order is [first, second].
				String firstPerm = _functionStr.substring(endIndex+1,lastParamIndex);
				if(StringUtils.isEmpty(firstPerm)) {
					throw new KDBizException(ResManager.loadKDString("Round函数第一个参数不能为空。", "FunctionProxy_4", "epm-eb-olap",
							new Object[0]));
				}
				Parse2RPN firstParamParser = new Parse2RPN(firstPerm);
				firstParamParser.parse();
				IExpress firstParamExpr = firstParamParser.getExpr();
				// Members, numbers, conditions, nested functions and arithmetic binary expressions
				// are accepted; AND and OR expressions and all other kinds are rejected.
				if(firstParamExpr instanceof MdxMemberExpr || firstParamExpr instanceof NumberExpr|| firstParamExpr instanceof IfExpr || firstParamExpr instanceof OtherFun ){
					funcExpr.getParams().add(0, firstParamExpr);
				}else if(firstParamExpr instanceof BinaryExpr){													//[算术、逻辑]表达式 
					String operateStr = ((BinaryExpr)firstParamExpr).getOperType().getOper();
					if(operateStr.equals("AND") || operateStr.equals("OR")) {//若第一个参数为"AND"和"OR"，抛出异常
						throw new KDBizException(ResManager.loadKDString("Round函数第一个参数类型不对","FunctionProxy_2","epm-eb-olap",new Object[]{}));
					}
					else funcExpr.getParams().add(0, firstParamExpr);//算术
				}else{
					throw new KDBizException(ResManager.loadKDString("Round函数第一个参数类型不对","FunctionProxy_2","epm-eb-olap",new Object[]{}));
				}
				return funcExpr;
				
			}else{
				return null;//不在支持之列的普通函数
			}

		}else{
		
		String functionKey = null;
		if(!StringUtils.isEmpty(_functionStr)){//成员函数处理
			// The key is the text between the first '[' and the first ']', so
			// "MBR:[F`Sum`12](a,b)" gives key "F`Sum`12" and name "Sum".
			int index1 = _functionStr.indexOf('[') + 1;
			int index2 = _functionStr.indexOf(']');		
			functionKey = _functionStr.substring(index1, index2);
			
			funcExpr.setFunctionKey(functionKey);
			funcExpr.setFunctionName(getFunctionNameFromKey(functionKey));
			index1 = _functionStr.indexOf('(') + 1;			
			index2 = _functionStr.lastIndexOf(')');		//最后一个")"位置
			// index1 is 0 when there is no '(', so the MBR:[...] form without arguments adds no
			// parameters.
			if(index1 > 1 && index2 > 0 ) {
				_functionStr = _functionStr.substring(index1, index2);
				String[] params = split(_functionStr, ',');//按括号层次分割参数
				// split returns null for an empty argument list such as "()", and the empty text
				// is then parsed as the single argument.
				for (String param : params == null ? new String[] {_functionStr} : params) {
					Parse2RPN parse2RPN = new Parse2RPN(param);//逐个解析参数
					parse2RPN.parse();
					IExpress iExpre = parse2RPN.getExpr();
					funcExpr.getParams().add(iExpre);
				}
			}
			
			funcExpr.setMembFunction(true);	
		}

		}
		return funcExpr;
	}

	/**
	 * Returns the text between the first and second backtick: "F`Sum`12" gives "Sum", and a key
	 * with no backtick gives an empty name.
	 */
	private static String getFunctionNameFromKey(String functionKey) {
		StringBuilder sb = new StringBuilder();
		boolean findFirstSign = false;
		for (char word : functionKey.toCharArray()) {
			if (!findFirstSign) {
				if (word == '`') {
					findFirstSign = true;
				}
			} else {
				if (word == '`') {
					break;
				} else {
					sb.append(word);
				}
			}
		}
		return sb.toString();
	}
	/**
	 * 校验函数表达式格式，当前不做任何校验
	 */
	private static void checkFunctionFormat(String functionStr) throws ParseException {
	}
	
	/**
	 * 校验函数是否合法，默认均视为合法
	 */
	protected static boolean checkFunction(OtherFun otherFun) {
		// Always true, so parse returns whatever getFunction built, including null.
		return true;
	}
	
	/**
	 * 函数参数分割
	 * @param functionParamsStr
	 * @param sep
	 * @return
	 */
	public static String[] split(String functionParamsStr, char sep) {
		
		// Empty input gives null rather than an empty array.
		if(StringUtils.isEmpty(functionParamsStr)) {
			return null;
		}
		int count = 0;
		char _char;
		String tmpStr = "";
		String[] tmpStrs = null;
		
		List<String> params = new ArrayList<String>();
		int in = functionParamsStr.length();
		for(int i = 0; i < in; i++) {
			_char = functionParamsStr.charAt(i);
			
			if(_char == '{' || _char == '[' || _char == '(') {
				count++;
			}
			if(_char == '}' || _char == ']' || _char == ')') {
				count--;
			}
			// Depth counts all three bracket kinds together, and only a separator at depth 0 ends
			// a piece, so "a,F(b,c)" gives "a" and "F(b,c)".
			if(count == 0 && _char == sep) {
				params.add(tmpStr);
				tmpStr = "";
				continue;
			}
			tmpStr += _char;
		}
		
		// An empty trailing piece is dropped but empty inner pieces stay: "a,,b" gives "a", "",
		// "b", while "a," gives only "a".
		if(!StringUtils.isEmpty(tmpStr))
			params.add(tmpStr);
		tmpStrs = new String[params.size()];

		in = params.size();

		for(int i = 0; i < in; i++){
			tmpStrs[i] = params.get(i);
			// Pieces that start with L1: or L2: lose that prefix and have their member list
			// rewritten, so "L1:[Dim:a,b]" becomes ["Dim:a","Dim:b"].
			if(tmpStrs[i].startsWith("L1:"))
			{
				tmpStrs[i] = tmpStrs[i].substring(3);
				tmpStrs[i] = formatRemoveFunMemStr(tmpStrs[i]);
			}
			if(tmpStrs[i].startsWith("L2:"))
			{
				tmpStrs[i] = tmpStrs[i].substring(3);
				tmpStrs[i] = formatRemoveFunMemStr(tmpStrs[i]);
			}
		}
		return tmpStrs;
	}
	
	/**
	 * <br>前缀[维度:成员1,成员2...]
	 * <br>格式转换成：
	 * <br>前缀["维度:成员1","维度:成员2"...]
	 * <br>若成员为函数（@开头），则原样返回
	 * @param memParamStr 格式参见上述说明
	 * @return
	 */
	private static String formatRemoveFunMemStr(String memParamStr){
		StringBuilder memBuffer = new StringBuilder();
		if(StringUtils.isEmpty(memParamStr))return memBuffer.toString();

		// Expects a '[', a later ']' and a ':' between them; the prefix keeps everything up to and
		// including the '['.
		String memPrefix = memParamStr.substring(0, memParamStr.indexOf('[')+1);
		String memStr = memParamStr.substring(memParamStr.indexOf('[')+1, memParamStr.indexOf(']'));
		if(memStr.startsWith("@"))//函数
		{
			return memParamStr;
		}
		String [] paramArray = null;//维度：成员1,成员2...
		String [] memberArray  = null;
		
		String memNumsStr = null;//成员1,成员2...
		String srcNumber = null;

		// The limit -1 keeps an empty member part, so "[Dim:]" yields "[]" instead of failing on a
		// missing second element.
		paramArray = memStr.split(":", -1);

			srcNumber = paramArray[0];
			memNumsStr = paramArray[1];
		
		memBuffer.append(memPrefix);
		if(!StringUtils.isEmpty(memNumsStr))
		{//维度下没有选成员时，跳过给成员部分添加双引号
		memberArray = memNumsStr.split(",");
		for(int i = 0; i < memberArray.length; i++)
		{
			memBuffer.append('"').append(srcNumber).append(':').append(memberArray[i]).append('"').append(',');
		}
		// Removes the comma after the last quoted member.
		memBuffer.delete(memBuffer.length()-1, memBuffer.length());
		}
		memBuffer.append(']');
		return memBuffer.toString();
	}

	
}
