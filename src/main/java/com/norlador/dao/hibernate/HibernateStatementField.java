/*
 * Base for the nodes of a statement tree: subclasses supply getRawText, which keeps :name
 * parameters, and may join their children's output through the private helper. getText, getParam
 * and getParamMap each call getRawText once and scan it with the same :name pattern, so the ?
 * placeholders, the positional values and the map stay aligned. Property values are read from the
 * vo through a Spring BeanWrapper.
 */
package com.norlador.dao.hibernate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.BeanWrapperImpl;

/**
 * 字段基类
 * HQL参数写作:name，取vo中同名属性的值；getText中替换为?，getRawText中保持原样
 */
public abstract class HibernateStatementField implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * 命名参数 :name
	 */
	private static final Pattern PARAM = Pattern.compile(":(\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*)");

	/**
	 * 子字段
	 */
	private List<HibernateStatementField> children = new ArrayList<HibernateStatementField>();

	public List<HibernateStatementField> getChildren() {
		return children;
	}

	/**
	 * Returns null when the field gives no text for this vo.
	 */
	public abstract StringBuffer getRawText(Object vo);

	public StringBuffer getText(Object vo) {
		StringBuffer raw = getRawText(vo);
		if(raw==null)
			return null;
		// Each match becomes ?, so "u.name = :name" turns into "u.name = ?".
		return new StringBuffer(PARAM.matcher(raw).replaceAll("?"));
	}

	/**
	 * 参数值，与getText中?的顺序一致
	 */
	public List<Object> getParam(Object vo){
		List<Object> result = new ArrayList<Object>();
		StringBuffer raw = getRawText(vo);
		if(raw!=null){
			Matcher m = PARAM.matcher(raw);
			while(m.find()){
				// A name used twice adds its value twice, matching the two ? in the text.
				result.add(getBeanProperty(vo, m.group(1)));
			}
		}
		return result;
	}

	/**
	 * @return Map<paramName,paramValue>参数映射
	 */
	public Map<String,Object> getParamMap(Object vo){
		Map<String,Object> result = new HashMap<String, Object>();
		StringBuffer raw = getRawText(vo);
		if(raw!=null){
			Matcher m = PARAM.matcher(raw);
			while(m.find()){
				// A repeated name keeps a single entry, read from the same property each time.
				result.put(m.group(1), getBeanProperty(vo, m.group(1)));
			}
		}
		return result;
	}

	protected StringBuffer getChildrenText(Object vo){
		return getChildrenText(vo,false);
	}

	protected StringBuffer getChildrenRawText(Object vo){
		return getChildrenText(vo,true);
	}

	/**
	 * 子字段的文本以一个空格连接，跳过null和空文本
	 */
	private StringBuffer getChildrenText(Object vo, boolean isRaw){
		StringBuffer sb = new StringBuffer();
		// Children that return null or empty text, such as an unmatched compare field, add neither
		// text nor a separator space.
		for(int i=0;i<children.size();i++){
			StringBuffer s = isRaw?children.get(i).getRawText(vo):children.get(i).getText(vo);
			if(s!=null&&s.length()>0){
				if(sb.length()>0) sb.append(" ");
				sb.append(s);
			}
		}
		return sb;
	}

	/**
	 * 空值：null或空白字符串
	 */
	protected boolean isEmpty(Object value){
		// A whitespace-only String such as " " counts as empty; any other type is empty only when
		// null.
		return value==null||(value instanceof String&&"".equals(((String)value).trim()));
	}

	/**
	 * vo为null时返回null，属性支持嵌套路径
	 */
	protected Object getBeanProperty(Object vo, String property){
		if(vo==null)
			return null;
		return new BeanWrapperImpl(vo).getPropertyValue(property);
	}
}
