/*
 * Makes a block of nested statement fields conditional on one property of the value object: the
 * children's text is built only when the property's emptiness matches the onEmpty setting, and
 * otherwise the result is null. getText and getRawText share one private helper that differs only
 * in which children method it calls.
 */
package com.norlador.dao.hibernate;

/**
 * 动态字段
 * 在指定属性存在或不存在时该字段是否有效
 */
public class HibernateStatementDynamicField extends HibernateStatementField{

	private static final long serialVersionUID = 1L;

	/**
	 * 校验属性
	 */
	private String property;
	
	/**
	 * 在值为空时是否有效
	 */
	private String onEmpty;

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getOnEmpty() {
		return onEmpty;
	}

	public void setOnEmpty(String onEmpty) {
		this.onEmpty = onEmpty;
	}
	
	/**
	 * Only "true" or "yes", in any letter case, count as true; a null or any other value means the
	 * children render only when the property is not empty.
	 */
	public boolean onEmpty(){
		if("true".equalsIgnoreCase(onEmpty)||"yes".equalsIgnoreCase(onEmpty))
			return true;
		return false;
	}
	
	public HibernateStatementDynamicField() {
		super();
	}

	public HibernateStatementDynamicField(String property, String onEmpty) {
		super();
		this.property = property;
		this.onEmpty = onEmpty;
	}

	@Override
	public StringBuffer getRawText(Object vo){
		return getText(vo,true);
	}
	
	@Override
	public StringBuffer getText(Object vo) {
		return getText(vo,false);
	}
	
	/**
	 * Example: with onEmpty="yes" and an empty property, the children's text is returned; with
	 * onEmpty null and the same input, the result is null.
	 */
	private StringBuffer getText(Object vo, boolean isRaw) {
		StringBuffer sb = null;
		boolean isEmptyValue = isEmpty(getBeanProperty(vo, property));
		if(onEmpty()&&isEmptyValue){
			sb = isRaw?getChildrenRawText(vo):getChildrenText(vo);
		}
		if(!onEmpty()&&!isEmptyValue){
			sb = isRaw?getChildrenRawText(vo):getChildrenText(vo);
		}
		return sb;
	}
	
}
