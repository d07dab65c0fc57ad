package com.vellanix.fo.client.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vellanix.fo.client.jms.aq.OracleDBUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The DB helpers over an in-memory database.
 */
public class DbHelpersTest {

	private JdbcDataSource dataSource;
	private Connection connection;

	@Before
	public void createTable() throws Exception {
		dataSource = new JdbcDataSource();
		dataSource.setURL("jdbc:h2:mem:db;DB_CLOSE_DELAY=-1");
		connection = dataSource.getConnection();
		connection.createStatement().execute("CREATE TABLE ACCT (ID INT, NAME VARCHAR(8))");
		PreparedStatement insert = connection.prepareStatement("INSERT INTO ACCT VALUES (?, ?)");
		insert.setInt(1, 1);
		insert.setString(2, "ACB");
		insert.execute();
		insert.setInt(1, 2);
		insert.setString(2, null);
		insert.execute();
	}

	@After
	public void dropTable() throws Exception {
		connection.createStatement().execute("DROP TABLE ACCT");
		connection.close();
	}

	private ResultSet query() throws Exception {
		return connection.createStatement().executeQuery("SELECT ID, NAME FROM ACCT ORDER BY ID");
	}

	private static Map<String, String> row(String id, String name) {
		Map<String, String> row = new HashMap<String, String>();
		row.put("ID", id);
		row.put("NAME", name);
		return row;
	}

	@Test
	public void resultSetToMapsXmlAndBack() throws Exception {
		List<Map<String, String>> rows = DBUtil.buildListOfMapRecords(query());
		assertEquals(List.of(row("1", "ACB"), row("2", "null")), rows);
		assertEquals(rows, DBUtil.decodeString(DBUtil.encodeRefToString(query())));
		assertEquals(rows, DBUtil.decodeString(OracleDBUtils.encodeRefToString(query())));
		try {
			DBUtil.decodeString("<java version=\"1\"><object class=\"java.util.HashMap\"><void method=\"put\"><string>at</string>"
					+ "<object class=\"java.util.Date\"/></void></object></java>");
			throw new AssertionError("a date decoded");
		} catch (Exception expected) {
		}
	}

	@Test
	public void resultSetToFixRowTextAndBack() throws Exception {
		String text = com.vellanix.gw.fo.dbms.oracle.DBUtil.dumpResultSet(query());
		assertEquals("8=FIX..\u0001ID\u0001NAME\u00018=FIX..\u00011\u0001ACB\u00018=FIX..\u00012\u0001null\u0001", text);
		assertEquals(DBUtil.buildListOfMapRecords(query()), DBUtil.impStringToHashMap(text));
		assertEquals(DBUtil.impStringToHashMap(text), OracleDBUtils.impStringToHashMap(text));
		assertTrue(DBUtil.impStringToHashMap("ID\u0001NAME").isEmpty());
		String emptyName = "8=FIX..\u0001ID\u0001NAME\u00018=FIX..\u00011\u0001\u0001";
		assertEquals(List.of(row("1", "")), DBUtil.impStringToHashMap(emptyName));
		assertEquals(List.of(row("1", "")), OracleDBUtils.impStringToHashMap(emptyName));
	}

	@Test
	public void paddedFileDump() throws Exception {
		File file = File.createTempFile("dump", ".txt");
		try {
			DBUtil.dumpResultSet(query(), file.getPath(), "UTF-8");
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			String[] lines = text.split("\n");
			assertEquals("ID  NAME  ", lines[0]);
			assertEquals(String.format("%32s%8s", "1", "ACB"), lines[2]);
			assertEquals(String.format("%32s%8s", "2", ""), lines[3]);
			OracleDBUtils.dumpResultSet(query(), file.getPath(), "UTF-8");
			assertEquals(text, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			assertEquals("        ", OracleDBUtils.padRight(null, ' ', 8, "UTF-8"));
			assertEquals("***ACB", OracleDBUtils.padRight("ACB", '*', 6, "UTF-8"));
		} finally {
			file.delete();
		}
	}

	@Test
	public void processProcedureRunsTheStatement() throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		values.put("id", "3");
		values.put("name", "VNM");
		assertTrue(OracleDBUtils.processProcedure(dataSource, "INSERT INTO ACCT VALUES (:id, :name)", values));
		assertEquals(row("3", "VNM"), DBUtil.buildListOfMapRecords(query()).get(2));
	}
}
