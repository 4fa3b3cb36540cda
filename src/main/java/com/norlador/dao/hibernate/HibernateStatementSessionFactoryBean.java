/*
 * Loads named HQL statement templates from XML resources into a map of id to field lists, and
 * renders them for a value object. init reads every configured resource through config, and
 * readFields turns each statement's mixed text and dynamic-field or compare-field elements into a
 * field tree; optionally the result is then copied into a parent bean. Lookups check this bean's
 * map first and then walk up the parent chain, and getText and getParam run the fields in order to
 * build the query and its parameters. The last bean constructed is kept in a static field, so the
 * static accessors can reach it without a reference.
 */
package com.norlador.dao.hibernate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * 支持子session继承父session HQL<br>
 * 父子session必须使用不同的id，否则该异常
 */
public class HibernateStatementSessionFactoryBean implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * 父session
	 */
	private HibernateStatementSessionFactoryBean parent;
	
	/**
	 * 在spring中初始化时,获取session对象实例
	 */
	private static HibernateStatementSessionFactoryBean instance;
	
	/**
	 * 当前session HQL
	 */
	private Map<String, List<HibernateStatementField>> statements;
	
	/**
	 * HQL是否加载完成
	 */
	private boolean ready = false;
	
	/**
	 * HQL资源文件路径，支持jar包内的HQL文件
	 */
	private Resource[] statementLocations;
	
	/**
	 * 子session是否继承父session
	 */
	private boolean merge = false;
	
	public HibernateStatementSessionFactoryBean() {
		super();
		// Each new bean replaces the static instance, so the static accessors below use whichever
		// bean was constructed last; before any bean exists they throw NullPointerException.
		instance = this;
		statements = new HashMap<String, List<HibernateStatementField>>();
	}

	/**
	 * Names are trimmed and resolved on the class path, which lets statement files sit inside
	 * jars.
	 */
	public void setStatementResources(String[] statementResources) {
		this.statementLocations = new Resource[statementResources.length];
		for(int i=0;i<statementResources.length;i++){
			this.statementLocations[i] = new ClassPathResource(statementResources[i].trim());
		}
	}
	public void setStatementLocations(File[] statementLocations) {
		this.statementLocations = new Resource[statementLocations.length];
		for(int i=0;i<statementLocations.length;i++){
			this.statementLocations[i] = new FileSystemResource(statementLocations[i]);
		}
	}
	
	public void setStatementLocations(Resource[] statementLocations) {
		this.statementLocations = statementLocations;
	}

	public Resource[] getStatementLocations() {
		return statementLocations;
	}

	/**
	 * @return 是否加载完成
	 */
	public boolean isReady() {
		return ready;
	}

	/**
	 * @return 父session
	 */
	public HibernateStatementSessionFactoryBean getParent() {
		return parent;
	}

	/**
	 * 设置父session
	 * @param parent 父session
	 */
	public void setParent(HibernateStatementSessionFactoryBean parent) {
		this.parent = parent;
	}

	/**
	 * @return 是否继承父session
	 */
	public boolean isMerge() {
		return merge;
	}

	/**
	 * 设置是否继承父session
	 * @param merge 是否继承父session
	 */
	public void setMerge(boolean merge) {
		this.merge = merge;
	}

	/**
	 * Reloads from scratch: destroy() first takes back what an earlier load merged into the parent,
	 * and ready stays false until every file is read. An exception part way
	 * through leaves the bean not ready and only partly loaded. Merging runs after all local
	 * files, so duplicate ids among this bean's own files are reported first.
	 */
	public void init() throws IOException {
		destroy();
		// statementLocations must have been set by one of the setters; if it is null, the loop
		// throws before anything is loaded.
		for(int i=0;i<statementLocations.length;i++){
			config(statementLocations[i].getInputStream());
		}
		
		if(this.isMerge()&&this.parent!=null)
			doMerge();
		ready = true;
	}
	
	/**
	 * Copies this bean's statements into the parent's map so the parent can resolve them too. A
	 * duplicate id throws, but keys copied before it stay in the parent until this bean is loaded
	 * again or destroyed.
	 */
	private void doMerge(){
		if(this.parent!=null){
			Iterator<String> it = this.statements.keySet().iterator();
			while(it.hasNext()){
				String key = it.next();
				if(parent.statements.containsKey(key))
					throw new HibernateStatementException("statement of id=\""+key+"\" has bean defined!");
				parent.statements.put(key, this.statements.get(key));
			}
		}
	}
	
	/**
	 * Parses one XML stream and adds each root-level "statement" child under its id. The map
	 * persists across calls, so an id repeated in another file of the same bean is rejected too.
	 * The stream is closed in finally even when parsing fails.
	 */
	public void config(InputStream in) throws IOException{
		SAXBuilder sb = new SAXBuilder();
		// 禁止解析外部实体和外部DTD
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Entity references are left unexpanded instead of being replaced by their content.
		sb.setExpandEntities(false);
		try {
			Document doc = sb.build(in);
			Element root = doc.getRootElement();
			List<?> statements = root.getChildren("statement");
			
			for(int i=0;i<statements.size();i++){
				Element stmt = (Element) statements.get(i);
				String id = stmt.getAttributeValue("id");
				// The id is only trimmed for this check and is stored as written, so " q" and "q"
				// are different keys.
				if(id==null||"".equals(id.trim()))
					throw new HibernateStatementException("statement''s \"id\" should not be empty!");
				if(this.statements.containsKey(id))
					throw new HibernateStatementException("statement of id=\""+id+"\" has bean defined!");
				List<?> fields = stmt.getContent();
				this.statements.put(id, readFields(fields));
			}
		} catch (JDOMException e) {
			throw new HibernateStatementException("statement file is error!",e);
		} catch(IOException ie){
			// A read error inside build is wrapped, but an IOException from closing the stream in
			// finally propagates as is.
			throw new HibernateStatementException("statement file not exist!",ie);
		} finally{
			if(in!=null) in.close();
		}
	}

	@SuppressWarnings("unchecked")
	private List<HibernateStatementField> readFields(List<?> fields)  {
		List<HibernateStatementField> result = new ArrayList<HibernateStatementField>();
		for(int j=0;j<fields.size();j++){
			if(fields.get(j) instanceof Text){
				String text = ((Text)fields.get(j)).getTextTrim();
				if(!"".equals(text)){
					result.add(new HibernateStatementTextField(text));
				}
			}else if(fields.get(j) instanceof Element){
				Element field = (Element) fields.get(j);
				if("dynamic-field".equals(field.getName())){
					result.add(readDynamicField(field));
				}else if("compare-field".equals(field.getName())){
					result.add(readCompareField(field));
				}else{
					throw new HibernateStatementException("\""+field.getName()+"\" is not supportable!");
				}
			}
		}
		return result;
	}
	
	private HibernateStatementDynamicField readDynamicField(Element field) {
		String property = field.getAttributeValue("property");
		String onEmpty = field.getAttributeValue("onEmpty");
		// Unlike the id, property is not trimmed before the check; onEmpty is optional, and null
		// means render when the property is not empty.
		if(property==null||"".equals(property))
			throw new HibernateStatementException("\"property\" of dynamic-field is required!");
		HibernateStatementDynamicField f = new HibernateStatementDynamicField(property,onEmpty);
		List<HibernateStatementField> children = readFields(field.getContent());
		f.getChildren().addAll(children);
		return f;
	}
	
	private HibernateStatementCompareField readCompareField(Element field) {
		String compare = field.getAttributeValue("compare");
		String compareProperty = field.getAttributeValue("compareProperty");
		String compareValue = field.getAttributeValue("compareValue");
		
		if(compare==null||"".equals(compare))
			throw new HibernateStatementException("Attribute \"compare\" of compare-field is required!");
		if(compareProperty==null||"".equals(compareProperty))
			throw new HibernateStatementException("Attribute \"compareProperty\" of compare-field is required!");
		if(compareValue==null||"".equals(compareValue))
			throw new HibernateStatementException("Attribute \"compareValue\" of compare-field is required!");
		// All three attributes are required and non-empty before the operator itself is validated.
		if(!HibernateStatementCompareField.isAvailableCompare(compare)){
			throw new HibernateStatementException("Attribute \"compare\" of compare-field is unavailable, the available value is (eq,ne,gt,ge,lt,le)!");
		}
		HibernateStatementCompareField f = new HibernateStatementCompareField(compare,compareProperty,compareValue);
		List<HibernateStatementField> children = readFields(field.getContent());
		f.getChildren().addAll(children);
		return f;
	}
	
	/**
	 * 释放内存，HQL不可用
	 */
	public void destroy() {
		// Entry removal matches key and value, so only lists this bean merged into the parent are
		// taken back and the parent's own statements stay.
		if(this.parent!=null) parent.statements.entrySet().removeAll(statements.entrySet());
		statements.clear();
		ready = false;
	}

	/**
	 * 刷新HQL
	 * @throws IOException 读取HQL资源文件失败
	 */
	public void refresh() throws IOException {
		// init calls destroy again itself, so this first call only repeats the cleanup.
		destroy();
		init();
	}
	
	/**
	 * 获取id指定的HQL SegmentField
	 * @param id HQL id
	 * @return 获取id指定的HQL SegmentField
	 */
	public List<HibernateStatementField> getStatement(String id){
		// Checks this bean first and then recurses up the parent chain; only the topmost bean
		// throws when no bean in the chain has the id. The list returned is the one held in the
		// map, not a copy.
		if(!statements.containsKey(id)){
			if(this.parent==null)
				throw new HibernateStatementException("statement [id=\""+id+"\"]: not existed");
			return this.parent.getStatement(id);
		}
		return statements.get(id);
	}

	/**
	 * 获取id指定的HQL语句
	 * @param id HQL id
	 * @return HQL语句
	 */
	public String getText(String id){
		return getText(id,null);
	}
	
	/**
	 * 获取id和vo关联的HQL语句
	 * @param id HQL id
	 * @param vo vo值对象
	 * @return HQL语句
	 */
	public String getText(String id,Object vo){
		// Each non-empty piece is followed by one space. Example: pieces "from A", null and "where
		// x=?" give "from A where x=? ". A null vo is passed straight to the fields.
		List<HibernateStatementField> fields = getStatement(id);
		StringBuffer sb = new StringBuffer();
		try{
			for(int i=0;i<fields.size();i++){
				StringBuffer s = fields.get(i).getText(vo);
				if(s!=null&&s.length()>0){
					sb.append(s).append(" ");
				}
			}
		}catch(NumberFormatException e){
			throw new HibernateStatementException("statement [id=\""+id+"\"]: cannot format number "+e.getMessage());
		}catch(Exception e){
			throw new HibernateStatementException("statement [id=\""+id+"\"]: "+e.getMessage(),e);
		}
		return sb.toString();
	}
	
	public static String getStatementText(String id){
		return getStatementText(id,null);
	}
	
	/**
	 * Uses the bean held in the static field, which is the last one constructed.
	 */
	public static String getStatementText(String id,Object vo){
		return instance.getText(id,vo);
	}
	
	/**
	 * 获取id和vo关联的HQL语句的参数
	 * @param id HQL id
	 * @param vo vo值对象
	 * @return 参数列表
	 */
	public Object[] getParam(String id,Object vo){
		// Parameters are collected in field order, the same order getText walks; fields that
		// return null or an empty list add nothing.
		List<HibernateStatementField> fields = getStatement(id);
		List<Object> result = new ArrayList<Object>();
		for(int i=0;i<fields.size();i++){
			List<Object> list =fields.get(i).getParam(vo);
			if(list!=null&&!list.isEmpty()){
				result.addAll(list);
			}
		}
		return result.toArray();
	}
	
	/**
	 * 获取id和vo关联的HQL语句的参数
	 * @param id HQL id
	 * @param vo vo值对象
	 * @return Map<paramName,paramValue>参数映射
	 */
	public Map<String,Object> getParamMap(String id, Object vo) {
		// Only this bean's own ids pass this check, so an id held only by a parent throws here,
		// although getText and getParam fall back to the parent.
		if(!statements.containsKey(id)) throw new HibernateStatementException("statement [id=\""+id+"\"]: not existed");
		Map<String,Object> result = new HashMap<String, Object>();
		List<HibernateStatementField> fields = getStatement(id);
		for(int i=0;i<fields.size();i++){
			Map<String,Object> map = fields.get(i).getParamMap(vo);
			if(map!=null&&!map.isEmpty()){
				// putAll lets a later field overwrite an earlier field's value for the same
				// parameter name.
				result.putAll(map);
			}
		}
		return result;
	}
	
	public static Object[] getStatementParam(String id,Object vo){
		return instance.getParam(id,vo);
	}
	
	public static Map<String,Object> getStatementParamMap(String id, Object vo) {
		return instance.getParamMap(id,vo);
	}
	
	/**
	 * Reports only whether the last constructed bean has finished init.
	 */
	public static boolean isStateReady(){
		return instance.isReady();
	}
}
