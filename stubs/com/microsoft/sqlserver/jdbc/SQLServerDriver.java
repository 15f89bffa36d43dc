/*
 * Stand-in for Microsoft's SQL Server JDBC driver (mssql-jdbc), which speaks only to a real
 * SQL Server. It takes the URLs that CheckPowerForm builds, jdbc:sqlserver://HOST:PORT;DatabaseName=NAME,
 * and hands each connection, with its user and password, on to an H2 database server at
 * jdbc:h2:tcp://HOST:PORT/./NAME. It holds no data: every answer comes from H2.
 */
package com.microsoft.sqlserver.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLServerDriver implements Driver {
	static final Pattern sqlServerUrl = Pattern.compile("jdbc:sqlserver://([^:;/]+):(\\d+);DatabaseName=([^;]+)");

	static {
		try {
			DriverManager.registerDriver(new SQLServerDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		Matcher m = sqlServerUrl.matcher(url);
		if (!m.matches())
			return null;
		return DriverManager.getConnection("jdbc:h2:tcp://" + m.group(1) + ":" + m.group(2) + "/./" + m.group(3), info);
	}

	public boolean acceptsURL(String url) {
		return sqlServerUrl.matcher(url).matches();
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	/**
	 * This stub throws here, unlike mssql-jdbc, which returns its logger.
	 */
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
