/*
 * Loads a Spring context, builds a User from the command-line arguments, and prints the HQL text,
 * positional parameters and named-parameter map that the static helpers produce for statement
 * user.find, closing the context afterwards.
 */
import java.util.Arrays;

import org.springframework.context.support.FileSystemXmlApplicationContext;

import com.norlador.dao.hibernate.HibernateStatementSessionFactoryBean;

/**
 * 在spring中加载HQL语句，按命令行参数(name age)生成HQL及参数
 */
public class Example {

	public static class User {
		private String name;
		private Integer age;
		public String getName() { return name; }
		public Integer getAge() { return age; }
	}

	public static void main(String[] args) {
		FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext("file:example/context.xml");
		User vo = new User();
		vo.name = args.length>0?args[0]:null;
		// A second argument that is not an integer, such as "x", makes Integer.valueOf throw
		// NumberFormatException before any statement is built.
		vo.age = args.length>1?Integer.valueOf(args[1]):null;
		System.out.println("text:     "+HibernateStatementSessionFactoryBean.getStatementText("user.find",vo));
		System.out.println("param:    "+Arrays.toString(HibernateStatementSessionFactoryBean.getStatementParam("user.find",vo)));
		System.out.println("paramMap: "+HibernateStatementSessionFactoryBean.getStatementParamMap("user.find",vo));
		context.close();
	}
}
