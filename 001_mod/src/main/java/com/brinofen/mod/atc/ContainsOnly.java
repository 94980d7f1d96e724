/*
 * Checks that text holds only one chosen character class, plus any extra strings listed in
 * "other". It returns 2 when the default-charset byte length of text exceeds a nonzero len, 1 when
 * foreign characters remain, and 0 otherwise. The type code picks a regex, and every match of it
 * is deleted. The leftover is then stripped of each "other" string, split on sepr, which defaults
 * to "|".
 */
package com.brinofen.mod.atc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 该类主要用于去掉字符串中所有允许的字符，
 * 如果该类返回零，表示该字段满足要求，反之不满足要求
 * 
 */ 
public class ContainsOnly {
	//int "0" 中文  "1" ENG  "2" NUM  "3" 中英  "4" 英数
	public int execute(HiATLParam args, HiMessageContext ctx) throws HiException {
		String  text = HiArgUtils.getStringNotNull(args, "text");
		String  type = HiArgUtils.getStringNotNull(args, "type");  
		String  sepr = args.get("sepr");
		if (StringUtils.isEmpty(sepr)) sepr="|";  
		String[] other = StringUtils.split( args.get("other"), sepr);//字段外的字符类型
		int len = args.getInt("len");//字符串长度
		
		// A len of 0 skips the length check entirely.
		if (len != 0) {
			 if(text.getBytes().length > len){
				 return 2;//长度不相符
		        }
			
		}
		String pattern =  "[\\u4e00-\\u9fa5]+";
		Pattern         p = null;
		Matcher         matcher = null;
		String tmp = "";
		
		// Any type code other than 1 to 4 keeps the default Han-character range.
		if(!"0".equals(type)){
			if("1".equals(type))
				pattern =  "[a-zA-Z]+";//eng
			else if("2".equals(type))  pattern =  "[0-9]+";
			else if("3".equals(type))  pattern =  "[\\u4e00-\\u9fa5[a-zA-Z]]+";
			else if("4".equals(type))  pattern =  "[a-zA-Z[0-9]]+";
			
		}
		p = Pattern.compile(pattern);
		matcher = p.matcher(text);
		tmp = matcher.replaceAll("");
		if(tmp.length() == 0) return 0;
		
		for(int i=0;other != null && i<other.length;i++){
			tmp = StringUtils.remove(tmp, other[i]);
		}
		if(tmp.length() > 0) return 1;
		return 0;
	}
}
