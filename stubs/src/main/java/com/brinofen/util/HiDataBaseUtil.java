/* Stand-in for the host platform's database utility: one JDBC connection, URL from -Ddb.url (see README: stubs/). */
package com.brinofen.util;

import com.brinofen.exception.HiException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class HiDataBaseUtil {
	private static HiDataBaseUtil instance;
	private final Connection conn;

	private HiDataBaseUtil(Connection conn) {
		this.conn = conn;
	}

	public static synchronized HiDataBaseUtil getInstance() {
		if (instance == null) {
			try {
				Connection c = DriverManager.getConnection(System.getProperty("db.url"));
				c.setAutoCommit(false);
				instance = new HiDataBaseUtil(c);
			} catch (SQLException e) {
				throw new IllegalStateException("db.url: " + e.getMessage(), e);
			}
		}
		return instance;
	}

	public int execUpdate(String sql) throws HiException {
		try (Statement st = conn.createStatement()) {
			return st.executeUpdate(sql);
		} catch (SQLException e) {
			throw new HiException("220040", sql, e);
		}
	}

	public void commit() throws HiException {
		try {
			conn.commit();
		} catch (SQLException e) {
			throw new HiException("220041", e.getMessage(), e);
		}
	}
}
