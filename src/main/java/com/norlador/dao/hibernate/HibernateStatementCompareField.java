/*
 * Field that gives its children's raw text only when a property of the vo compares true against a
 * fixed value. The three settings come in through the constructor, and getRawText checks them on
 * every call through isMatched. When the check fails it returns null, which the base class's
 * getText, getParam and getParamMap treat as no text and no parameters.
 */
package com.norlador.dao.hibernate;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

/**
 * 比较字段
 * 属性值与compareValue比较成立时该字段有效
 */
public class HibernateStatementCompareField extends HibernateStatementField{

	private static final long serialVersionUID = 1L;

	/**
	 * Order matters: isMatched switches on the index in this list, eq being 0 through le at 5.
	 */
	private static final List<String> COMPARES = Arrays.asList("eq","ne","gt","ge","lt","le");

	/**
	 * 比较方式 eq,ne,gt,ge,lt,le
	 */
	private String compare;

	/**
	 * 比较属性
	 */
	private String compareProperty;

	/**
	 * 比较值
	 */
	private String compareValue;

	public HibernateStatementCompareField(String compare, String compareProperty, String compareValue) {
		super();
		this.compare = compare;
		this.compareProperty = compareProperty;
		this.compareValue = compareValue;
	}

	public static boolean isAvailableCompare(String compare){
		return COMPARES.contains(compare);
	}

	/**
	 * Returns null when the comparison does not hold.
	 */
	@Override
	public StringBuffer getRawText(Object vo){
		return isMatched(vo)?getChildrenRawText(vo):null;
	}

	/**
	 * 数值按数值比较，compareValue不是数值时抛出NumberFormatException；其他按字符串比较；null不满足任何比较
	 */
	private boolean isMatched(Object vo){
		Object value = getBeanProperty(vo, compareProperty);
		if(value==null)
			return false;
		int c;
		if(value instanceof Number){
			// BigDecimal lets number types compare by value: Integer 9 against "10" gives -1,
			// Double 10.5 gives 1, Long 10 gives 0.
			c = new BigDecimal(value.toString()).compareTo(new BigDecimal(compareValue));
		}else{
			// String order is lexicographic, so a String "9" counts as greater than "10".
			c = value.toString().compareTo(compareValue);
		}
		switch(COMPARES.indexOf(compare)){
			case 0: return c==0;
			case 1: return c!=0;
			case 2: return c>0;
			case 3: return c>=0;
			case 4: return c<0;
			case 5: return c<=0;
			// A compare not in the list gives index -1 and never matches.
			default: return false;
		}
	}
}
