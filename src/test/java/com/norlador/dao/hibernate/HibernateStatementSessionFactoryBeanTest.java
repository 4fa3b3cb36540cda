/*
 * JUnit tests for HibernateStatementSessionFactoryBean, which loads statement XML from classpath
 * names, resources or files and builds HQL text and parameters from a vo. The helpers build a bean
 * and call init before it is used; stmt wraps a body in a one-statement document, and
 * assertRejected expects HibernateStatementException. The tests cover classpath loading, field
 * conditions, parent lookup and merge, refresh and destroy, the static helpers, rejected
 * documents, entity handling, onEmpty and compare semantics.
 */
package com.norlador.dao.hibernate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

public class HibernateStatementSessionFactoryBeanTest {

	/**
	 * Age is typed Object so tests can pass numbers of several types or strings to compare fields.
	 */
	public static class Vo {
		private String name;
		private Object age;
		public Vo(String name, Object age) { this.name = name; this.age = age; }
		public String getName() { return name; }
		public Object getAge() { return age; }
	}

	/**
	 * Text of user.find when both the name and the age conditions apply; the trailing space is
	 * part of the expected value.
	 */
	private static final String FIND = "from User u where 1=1 and u.name = ? and u.age >= ? order by u.id ";

	private static HibernateStatementSessionFactoryBean classpathBean() throws Exception {
		HibernateStatementSessionFactoryBean bean = new HibernateStatementSessionFactoryBean();
		// The spaces around the resource name are expected to be ignored when loading.
		bean.setStatementResources(new String[]{" statements.xml "});
		bean.init();
		return bean;
	}

	private static HibernateStatementSessionFactoryBean xmlBean(String xml) throws Exception {
		HibernateStatementSessionFactoryBean bean = new HibernateStatementSessionFactoryBean();
		bean.setStatementLocations(new Resource[]{new ByteArrayResource(xml.getBytes(StandardCharsets.UTF_8))});
		bean.init();
		return bean;
	}

	private static String stmt(String id, String body) {
		return "<statements><statement id=\"" + id + "\">" + body + "</statement></statements>";
	}

	private interface Call {
		void run() throws Exception;
	}

	private static void assertRejected(Call call) throws Exception {
		try {
			call.run();
			fail("expected HibernateStatementException");
		} catch (HibernateStatementException e) {
			// expected
		}
	}

	@Test
	public void loadsClasspathFiles() throws Exception {
		HibernateStatementSessionFactoryBean bean = classpathBean();
		assertTrue(bean.isReady());
		// Without a vo every conditional field drops out, leaving only the fixed text.
		assertEquals("from User u where 1=1 order by u.id ", bean.getText("user.find"));
	}

	@Test
	public void buildsTextAndParamsFromFieldsThatApply() throws Exception {
		HibernateStatementSessionFactoryBean bean = classpathBean();
		Vo vo = new Vo("ann", 20);
		assertEquals(FIND, bean.getText("user.find", vo));
		assertArrayEquals(new Object[]{"ann", 20}, bean.getParam("user.find", vo));
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", "ann");
		map.put("age", 20);
		assertEquals(map, bean.getParamMap("user.find", vo));
		// Element 1 of the statement is the name field, whose raw text keeps :name instead of ?.
		assertEquals("and u.name = :name", bean.getStatement("user.find").get(1).getRawText(vo).toString());

		Vo blank = new Vo(" ", 18);
		// A blank name counts as empty: its equality clause drops out and the "is null" clause
		// appears instead, while age 18 still yields the age clause.
		assertEquals("from User u where 1=1 and u.age >= ? and u.name is null order by u.id ", bean.getText("user.find", blank));
		assertArrayEquals(new Object[]{18}, bean.getParam("user.find", blank));
		// Age 17 drops the age clause that 18 kept, so that condition depends on the value and not
		// only on its presence.
		assertEquals("from User u where 1=1 order by u.id ", bean.getText("user.find", new Vo(null, 17)));
		assertEquals(0, bean.getParam("user.find", new Vo(null, null)).length);
	}

	@Test
	public void parentChainAndMerge() throws Exception {
		HibernateStatementSessionFactoryBean parent = classpathBean();
		HibernateStatementSessionFactoryBean child = new HibernateStatementSessionFactoryBean();
		child.setStatementLocations(new Resource[]{new ByteArrayResource(stmt("child", "from C").getBytes())});
		child.setParent(parent);
		child.init();
		assertEquals(FIND, child.getText("user.find", new Vo("ann", 20)));
		// getParamMap rejects a null vo even though user.find is found through the parent.
		assertRejected(() -> child.getParamMap("user.find", null));
		// Without merge the child's statements stay invisible to the parent, and an id known to
		// neither is rejected.
		assertRejected(() -> parent.getText("child"));
		assertRejected(() -> child.getText("missing"));

		// With merge on, init copies the child's statements into the parent; a repeated init or a
		// refresh must not report them as duplicates.
		child.setMerge(true);
		child.init();
		child.init();
		child.refresh();
		assertEquals("from C ", parent.getText("child"));
		HibernateStatementSessionFactoryBean other = new HibernateStatementSessionFactoryBean();
		other.setStatementLocations(child.getStatementLocations());
		other.setParent(parent);
		other.setMerge(true);
		// A second bean merging the same ids into the same parent collides with them and is
		// rejected.
		assertRejected(other::init);
	}

	@Test
	public void destroyAndRefresh() throws Exception {
		File file = File.createTempFile("stmt", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), stmt("a", "from A").getBytes());
		HibernateStatementSessionFactoryBean bean = new HibernateStatementSessionFactoryBean();
		bean.setStatementLocations(new File[]{file});
		bean.init();
		Files.write(file.toPath(), stmt("a", "from B").getBytes());
		// refresh rereads the file, so the rewritten statement text replaces the old one.
		bean.refresh();
		assertTrue(bean.isReady());
		assertEquals("from B ", bean.getText("a"));
		// After destroy the bean reports not ready and lookups are rejected.
		bean.destroy();
		assertFalse(bean.isReady());
		assertRejected(() -> bean.getText("a"));
	}

	@Test
	public void staticHelpersUseLatestBean() throws Exception {
		// Two beans are built; the static helpers must answer from the last one initialized, which
		// holds user.find.
		xmlBean(stmt("other", "from O"));
		classpathBean();
		Vo vo = new Vo("ann", 20);
		assertTrue(HibernateStatementSessionFactoryBean.isStateReady());
		assertEquals(FIND, HibernateStatementSessionFactoryBean.getStatementText("user.find", vo));
		assertArrayEquals(new Object[]{"ann", 20}, HibernateStatementSessionFactoryBean.getStatementParam("user.find", vo));
		assertEquals("ann", HibernateStatementSessionFactoryBean.getStatementParamMap("user.find", vo).get("name"));
	}

	@Test
	public void rejectsBadFiles() throws Exception {
		// Each document breaks one rule: blank id, duplicate id, unknown element, dynamic-field
		// without property, compare-field missing compare, compareProperty or compareValue, a
		// compare outside the lowercase list, and unclosed XML.
		String[] bad = {
			stmt(" ", "from A"),
			"<statements><statement id=\"a\">x</statement><statement id=\"a\">y</statement></statements>",
			stmt("a", "<where>x</where>"),
			stmt("a", "<dynamic-field>x</dynamic-field>"),
			stmt("a", "<compare-field compareProperty=\"age\" compareValue=\"1\">x</compare-field>"),
			stmt("a", "<compare-field compare=\"eq\" compareValue=\"1\">x</compare-field>"),
			stmt("a", "<compare-field compare=\"eq\" compareProperty=\"age\">x</compare-field>"),
			stmt("a", "<compare-field compare=\"EQ\" compareProperty=\"age\" compareValue=\"1\">x</compare-field>"),
			"<statements><statement id=\"a\">",
		};
		for (final String xml : bad) {
			assertRejected(() -> xmlBean(xml));
		}
	}

	@Test
	public void externalEntitiesAndDtdsAreNotLoaded() throws Exception {
		File secret = File.createTempFile("secret", ".txt");
		secret.deleteOnExit();
		Files.write(secret.toPath(), "SECRET".getBytes());
		String xml = "<!DOCTYPE statements [<!ENTITY e SYSTEM \"" + secret.toURI() + "\">]>" + stmt("a", "x &e; y");
		// The entity reference expands to nothing, leaving "x y ".
		assertEquals("x y ", xmlBean(xml).getText("a"));
		String dtd = "<!DOCTYPE statements SYSTEM \"file:///no/such/file.dtd\">" + stmt("a", "x");
		// The external DTD is not fetched, so an unreachable path still lets the document load.
		assertEquals("x ", xmlBean(dtd).getText("a"));
	}

	@Test
	public void onEmptyIsTrueOnlyForTrueOrYes() throws Exception {
		String body = "<dynamic-field property=\"name\" onEmpty=\"true\">t</dynamic-field>"
			+ "<dynamic-field property=\"name\" onEmpty=\"no\">n</dynamic-field>"
			+ "<dynamic-field property=\"name\">d</dynamic-field>";
		HibernateStatementSessionFactoryBean bean = xmlBean(stmt("a", body));
		// Only an onEmpty value the bean accepts as true makes a field apply to an empty value;
		// "no" and a missing attribute apply only to non-empty values.
		assertEquals("t ", bean.getText("a", new Vo("", null)));
		assertEquals("n d ", bean.getText("a", new Vo("x", null)));
	}

	@Test
	public void comparesNumbersAndStrings() {
		String[] ops = {"eq", "ne", "gt", "ge", "lt", "le"};
		// Rows follow ops; columns give the result for a value less than, equal to or greater than
		// compareValue.
		boolean[][] expected = {
			// less, equal, greater
			{false, true, false}, {true, false, true}, {false, false, true},
			{false, true, true}, {true, false, false}, {true, true, false},
		};
		// Numbers of three types check the BigDecimal comparison against "10"; strings check
		// lexicographic order against "b".
		Object[][] values = {{9, 10L, 10.5}, {"a", "b", "c"}};
		String[] compareValues = {"10", "b"};
		for (int i = 0; i < ops.length; i++) {
			for (int k = 0; k < values.length; k++) {
				HibernateStatementCompareField f = new HibernateStatementCompareField(ops[i], "age", compareValues[k]);
				f.getChildren().add(new HibernateStatementTextField("x"));
				for (int j = 0; j < 3; j++) {
					String msg = ops[i] + " " + values[k][j];
					assertEquals(msg, expected[i][j], f.getText(new Vo(null, values[k][j])) != null);
				}
				// A null property never matches, not even for ne.
				assertNull(f.getText(new Vo(null, null)));
			}
		}
	}

	@Test
	public void compareValueThatIsNoNumberIsReported() throws Exception {
		HibernateStatementSessionFactoryBean bean = xmlBean(stmt("a",
			"<compare-field compare=\"eq\" compareProperty=\"age\" compareValue=\"ten\">x</compare-field>"));
		// A String property compares as text, so "ten" equals "ten".
		assertEquals("x ", bean.getText("a", new Vo(null, "ten")));
		try {
			// A numeric property makes BigDecimal parse "ten", and that failure surfaces as
			// HibernateStatementException.
			bean.getText("a", new Vo(null, 10));
			fail();
		} catch (HibernateStatementException e) {
			assertTrue(e.getMessage().contains("cannot format number"));
		}
	}

	@Test
	public void loadsInSpringContext() {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("spring-context.xml");
		HibernateStatementSessionFactoryBean parent = context.getBean("parent", HibernateStatementSessionFactoryBean.class);
		HibernateStatementSessionFactoryBean child = context.getBean("child", HibernateStatementSessionFactoryBean.class);
		assertTrue(child.isReady());
		assertEquals(FIND, child.getText("user.find", new Vo("ann", 20)));
		assertEquals("from C ", parent.getText("child"));
		context.close();
		// Closing the context destroys its beans, so parent no longer reports ready.
		assertFalse(parent.isReady());
	}
}
