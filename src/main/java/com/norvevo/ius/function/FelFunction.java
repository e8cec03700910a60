/*
 * Evaluates date helpers for Fel expressions by name: computing a date a number of natural or
 * working days after a start date, building a date comparison string, or producing the current
 * date, time or timestamp. dateCalculate and dateValidate wrap dateScheduling as Fel functions; it
 * maps the first argument to a DateEnum and hands the second to sumDate or dateCompare. The class
 * is a lazily created singleton with no mutable state beyond that instance.
 */
package com.norvevo.ius.function;

import com.norvevo.cache.util.Validator;
import com.norvevo.tools.DateUtils;
import com.norvevo.tools.StrUtil;
import com.norvevo.workday.WorkdayUtils;
import com.greenpineyu.fel.function.CommonFunction;
import com.greenpineyu.fel.function.Function;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * <P>文件名称：FelFunction.java</P>
 * <p>功能说明：具体操作类</p>
 * 
 * 1.日期相关函数
 * 2.验证相关函数
 *
 */
public class FelFunction {

	private static FelFunction instance;

	/**
	 * Maps the operation names used in expressions to cases; Default has an empty name and no
	 * switch branch, so it yields an empty result.
	 */
	private enum DateEnum {
		Default(""), // 默认
		SumWorkDate("sumWorkDate"), // 工作日推算
		SumDate("sumDate"), // 自然日推算
		DateCompare("dateCompare"), // 比较日期大小
		SetNowDate("setNowDate"), // 获取当前系统日期
		SetNowTime("setNowTime"), //获取当前系统时间
		SetNowDateTime("setNowDateTime"), //获取当前系统日期+时间
		SetLongTime("setLongTime"); //获取当前系统日期时间，并换算成时间戳
		private String name;
		DateEnum(String name) {
			this.name = name;
		}
        /**
         * Matching is exact and case-sensitive; a blank or unknown name gives Default rather than
         * an error.
         */
        public static DateEnum fromName(String name) {  
        	if(StrUtil.isNull(name)){
        		return Default;
        	}
            for (DateEnum c : DateEnum.values()) {  
                if (c.name.equals(name)) {  
                    return c;  
                }  
            }  
            return Default;  
        } 
	}
	private FelFunction(){}
	
	/**
	 * Created on first call and reused afterwards.
	 */
	public static FelFunction getInstance(){
		if (null == instance) {
			instance = new FelFunction();
		}
		return instance;
	}
	
	
	/**
	 * dateCalculate( sumWorkDate, 2015-12-10 )，dateCalculate( sumDate, 2015-12-10+2)
	 */
	public Function dateCalculate() {
		// getName is the name Fel expressions call; call passes only the first two arguments, the
		// operation name and its operand, to dateScheduling.
		return new CommonFunction(){
			public String getName() {
				return "dateCalculate";
			}
			public String call(Object[] arguments) {
				return dateScheduling(String.valueOf(arguments[0]), String.valueOf(arguments[1]));
			}
		};
	}
	
	/**
	 * dateValidate( dateCompare, 2015-12-10 <= 23 )
	 */
	public Function dateValidate() {
		return new CommonFunction(){
			public String getName() {
				return "dateValidate";
			}
			public String call(Object[] arguments) {
				return dateScheduling(String.valueOf(arguments[0]), String.valueOf(arguments[1]));
			}
		};
	}
	
	/**
	 * Any exception, such as a malformed date or a non-numeric count, is printed and turned into
	 * an empty string, so callers never see a failure.
	 */
	public String dateScheduling(String... args) {
		String result = "";
		try {
			switch (DateEnum.fromName(String.valueOf(args[0]))) {   
			case SumWorkDate : //工作日计算
				result = sumDate(String.valueOf(args[1]), true);
				break;
			case SumDate : //自然日推算
				result = sumDate(String.valueOf(args[1]), false);
				break;
			case DateCompare : //日期比较
				result = dateCompare(String.valueOf(args[1]));
				break;
			case SetNowDate :
				result = DateUtils.Now.fmt_yyyyMMdd();
				break;
			case SetNowTime :
				result = DateUtils.Now.fmt_HHmmss();
				break;
			case SetNowDateTime :
				result = DateUtils.Now.fmt_yyyyMMdd_HHmmss();
				break;
			// The timestamp is derived from the current time formatted to seconds, not from the
			// system clock directly.
			case SetLongTime :
				result = DateUtils.strToLong(DateUtils.Now.fmt_yyyyMMdd_HHmmss(), DateUtils.FmtStr.yyyyMMdd_HHmmss) + "";
				break;
			}   
			return result;
			
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		
	}
	/**
	 * 日期与当前日期加若干月比较，例如dateCompare( dateCompare, 2015-12-10 <= 23 )
	 * @param expression - 原始字符
	 * @return 比较表达式
	 * @throws ParseException
	 */
	private String dateCompare(String expression) throws ParseException {
		String msg = "";
		if(Validator.isNotNull(expression)){
			String[] strs = new String[2];
			String eq = "";
			// Two-character operators are tested first so ">=" is not split on ">"; a lone "=" is
			// emitted as "==".
			if(expression.indexOf(">=") != -1){
				strs = expression.split(">=");
				eq = ">=";
			}else if(expression.indexOf("<=") != -1){
				strs = expression.split("<=");
				eq = "<=";
			}else if(expression.indexOf(">") != -1){
				strs = expression.split(">");
				eq = ">";
			}else if(expression.indexOf("<") != -1){
				strs = expression.split("<");
				eq = "<";
			}else if(expression.indexOf("=") != -1){
				strs = expression.split("=");
				eq = "==";
			}
			long eTime = DateUtils.strToLong(strs[0], DateUtils.FmtStr.yyyyMMdd);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
			// Today is formatted and reparsed to drop the time of day before months are added.
			Date now = sdf.parse(DateUtils.Now.fmt_yyyyMMdd());
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(now);
			calendar.add(Calendar.MONTH, Integer.valueOf(strs[1]));
			long cTime = DateUtils.strToLong(DateUtils.format(calendar.getTime(), "yyyy-MM-dd"), DateUtils.FmtStr.yyyyMMdd);
			msg = eTime + eq + cTime;
		}
		return msg;
	}

	/**
	 * 按天推算日期
	 * @param arguments - 原始字符
	 * @param isWorkDate - 推算类别
	 * @return 推算后的日期
	 * @throws NumberFormatException
	 * @throws Exception
	 */
	private String sumDate(String arguments, boolean isWorkDate) throws NumberFormatException, Exception {
		String msg = "";
		if(Validator.isNotNull(arguments)){
			// "+" is escaped because split takes a regex; an empty date part, as in "+3", means
			// counting from today.
			String[] strs = arguments.split("\\+");// 2015-12-10 3 natural day
			if(Validator.isNull(strs[0])){
				strs[0] = DateUtils.Now.fmt_yyyyMMdd();
			}
			if(strs[0].length() > 10){
				strs[0] = strs[0].substring(0, 11);
			}
			if(isWorkDate){
				msg = WorkdayUtils.getInstance().afterWorkday(strs[0], Integer.valueOf(strs[1]));
				// The working-day result comes back as yyyyMMdd and is reformatted to yyyy-MM-dd
				// to match the natural-day branch.
				msg = DateUtils.format(DateUtils.parse(msg, "yyyyMMdd"), "yyyy-MM-dd");
			}else {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
				Date now = sdf.parse(strs[0]);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(now);
				calendar.add(Calendar.DATE, Integer.valueOf(strs[1]));
				msg = DateUtils.format(calendar.getTime(), "yyyy-MM-dd");
			}
		}
		return msg;
	}
	
	public static void main(String[] args) {
		// "certEndTime" is not a DateEnum name, so this call goes through Default and prints an
		// empty string.
		String result = FelFunction.getInstance().dateScheduling("certEndTime", "2015-11-21>=23");
		System.out.println(result);
		
		String sql = "sumDate:2015-11-21+23";
		String[] str = sql.split(":");
		result = FelFunction.getInstance().dateScheduling(str[0], "2015-11-21+23");
		System.out.println(result);
	}
}
