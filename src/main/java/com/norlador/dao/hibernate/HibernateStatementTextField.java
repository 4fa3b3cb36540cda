/*
 * Leaf field holding a fixed piece of HQL, returned as a new buffer on each call whatever the vo.
 */
package com.norlador.dao.hibernate;

/**
 * 文本字段
 * 元素之间的HQL文本
 */
public class HibernateStatementTextField extends HibernateStatementField{

	private static final long serialVersionUID = 1L;

	private String text;

	public HibernateStatementTextField(String text) {
		super();
		this.text = text;
	}

	@Override
	public StringBuffer getRawText(Object vo){
		return new StringBuffer(text);
	}
}
