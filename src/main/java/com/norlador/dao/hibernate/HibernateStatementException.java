/*
 * Unchecked exception that the statement loader and renderer throw for bad statement files,
 * missing or duplicate ids and rendering failures, so callers need not declare it.
 */
package com.norlador.dao.hibernate;

public class HibernateStatementException extends RuntimeException{

	private static final long serialVersionUID = 2680526523884418916L;

	public HibernateStatementException() {
		super();
	}

	public HibernateStatementException(String message, Throwable cause) {
		super(message, cause);
	}

	public HibernateStatementException(String message) {
		super(message);
	}

	public HibernateStatementException(Throwable cause) {
		super(cause);
	}

}
