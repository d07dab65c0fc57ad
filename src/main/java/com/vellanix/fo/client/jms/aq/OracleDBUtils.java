/*
 * Turns Oracle query results into lists of string maps, XML text or fixed-width text files, and
 * parses a delimited string format back into maps. The cursor calls (exportFromDB,
 * getResultSetUsingMsgType, getResultSetUsingSQL) expect statement parameter 1 to be an Oracle REF
 * CURSOR out parameter. That cursor then feeds buildListOfMapRecords or dumpResultSet. Fixed-width
 * output depends on the static width table hstformatdef, which buildFormatDef resets and
 * dumpResultSet fills with each column's precision, so the table is state shared across all calls.
 * Connections come from a driver class loaded by name.
 */
package com.vellanix.fo.client.jms.aq;

import com.vellanix.fo.client.jms.DBUtil;
import com.vellanix.fo.util.log.SLF4JLoggerProxy;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class OracleDBUtils
{
	/**
	 * Reads every remaining row into a Hashtable keyed by column label. Each value is
	 * String.valueOf of the column object, so SQL NULL becomes the text "null". A null result set
	 * gives an empty list, and the cursor is left at its end, not closed.
	 */
	public static List buildRawListOfMapRecords(ResultSet rs)
			throws SQLException
	{
		List l = new LinkedList();
		if (rs != null)
		{
			ResultSetMetaData rsmd = rs.getMetaData();
			// The +1 lets the loop run i from 1 to the column count inclusive, since JDBC numbers
			// columns from 1; with 3 columns columnCount is 4 and i takes 1, 2, 3.
			int columnCount = rsmd.getColumnCount() + 1;
			while (rs.next())
			{
				Hashtable map = new Hashtable();
				for (int i = 1; i < columnCount; i++)
				{
					map.put(rsmd.getColumnLabel(i), String.valueOf(rs.getObject(i)));
				}
				l.add(map);
			}
			return l;
		}
		return l;
	}

	public static String encodeRefToString(ResultSet rs)
			throws SQLException
	{
		// Consumes the result set through buildListOfMapRecords, so rs is left past its last row.
		List l = buildListOfMapRecords(rs);
		return encodeListToString(l);
	}

	public static String encodeListToString(List messages)
	{
		// Init XML Encoder
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XMLEncoder xmlEncoder = new XMLEncoder(bos);
		xmlEncoder.writeObject(messages);
		// Closing flushes the finished XML document into bos, so toString must come after it.
		xmlEncoder.close();
		// toString decodes the bytes with the platform default charset.
		String serializedMap = bos.toString();
		System.out.println(serializedMap);
		return serializedMap;
	}

	public static String encodeMapToString(Hashtable message)
	{
		// Init XML Encoder
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XMLEncoder xmlEncoder = new XMLEncoder(bos);
		xmlEncoder.writeObject(message);
		xmlEncoder.close();
		String serializedMap = bos.toString();
		return serializedMap;
	}

	/**
	 * Same walk as buildRawListOfMapRecords but each row is a HashMap; a repeated column label
	 * keeps only the value of the last column with that label.
	 */
	public static List<Map<String, String>> buildListOfMapRecords(ResultSet rs)
			throws SQLException
	{
		List<Map<String, String>> l = new LinkedList<Map<String, String>>();
		if (rs != null)
		{
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount() + 1;
			while (rs.next())
			{
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 1; i < columnCount; i++)
				{
					map.put(rsmd.getColumnLabel(i), String.valueOf(rs.getObject(i)));
				}
				l.add(map);
			}
			return l;
		}
		return l;
	}

	/**
	 * Writes a header of column labels separated by two spaces, a line of '=' signs, then one line
	 * per row where each value is padded by formatString; values have no separator besides that
	 * padding. The whole text is built in memory before writeFile writes it, and a null result set
	 * still produces an empty file.
	 */
	public static void dumpResultSet(ResultSet rs, String fullfilename,
			String charsetName) throws SQLException, IOException
	{
		try
		{
			StringBuffer buf = new StringBuffer();

			if (rs != null)
			{
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnCount = rsmd.getColumnCount() + 1;

				for (int i = 1; i < columnCount; i++)
				{
					buf.append(rsmd.getColumnLabel(i));
					// Stores each column's precision as its width, replacing any width
					// buildFormatDef set for the same label, so every dumped column has its own
					// entry and the '*' default is not used here; a precision of 0 adds no
					// padding.
					hstformatdef.put(rsmd.getColumnLabel(i),
							rsmd.getPrecision(i));
					buf.append("  ");
				}
				buf.append("\n===========================================\n");
				while (rs.next())
				{
					for (int i = 1; i < columnCount; i++)
					{

						buf.append(formatString(rs.getObject(i),
								rsmd.getColumnLabel(i), charsetName));

					}
					buf.append("\n");
				}
			}
			writeFile(buf.toString(), fullfilename, charsetName);
		}
		catch (IOException e)
		{
			throw e;
		}
	}

	/**
	 * Maps column label to output width in bytes, with the key '*' giving the width for any label
	 * without its own entry; being static, widths left by one dumpResultSet call remain for the
	 * next.
	 */
	private static Hashtable<String, Integer> hstformatdef = new Hashtable<String, Integer>();
	private final static String allregex = "*"; 
	private final static char appendchar = ' ';
	/**
	 * Field separator of the format read by impStringToHashMap, the character with code 1.
	 */
	private final static char splitchar = (char)1;
	/**
	 * Marks the start of the string and of every row in impStringToHashMap.
	 */
	public final static String prefix = "8=FIX..";
	/**
	 * Replaces the width table with a default of 30 bytes plus fixed widths for two column labels.
	 */
	public static void buildFormatDef()
	{
		hstformatdef = new Hashtable<String, Integer>();
		hstformatdef.put(allregex, 30);
		hstformatdef.put("MR_LOANLIMIT", 15);
		hstformatdef.put("FULLNAME", 95);		
		
		
	}

	/**
	 * Picks the width by exact label first, then the '*' entry; with no table, an empty table or
	 * no match the value is returned unchanged.
	 */
	public static Object formatString(Object object, String columnLabel,
			String charsetName) throws UnsupportedEncodingException
	{
		if (hstformatdef == null)
		{
			return object;
		}
		if (hstformatdef.isEmpty())
		{
			return object;
		}
		if (hstformatdef.containsKey(columnLabel))
		{
			return padRight(object, appendchar,
					hstformatdef.get(columnLabel), charsetName);
		}
		if (hstformatdef.containsKey(allregex))
		{
			return padRight(object, appendchar,
					hstformatdef.get(allregex), charsetName);
		}
		return object;

	}

	/**
	 * The fill characters go before the value, so it ends right-aligned within leninbyte bytes of
	 * the charset; a value already that long is returned whole, never cut. "AB" with width 5 gives
	 * three spaces then "AB", a two-byte UTF-8 "é" with width 4 gets two spaces, and null becomes
	 * leninbyte fill characters.
	 */
	public static String padRight(Object s, char ch, int leninbyte,
			String charsetName) throws UnsupportedEncodingException
	{
		if (s == null)
		{
			StringBuffer sb = new StringBuffer(leninbyte);
			while (leninbyte > 0)
			{
				sb.append(ch);
				leninbyte--;
			}
			return sb.toString();
		}
		int len = String.valueOf(s).getBytes(charsetName).length;
		StringBuffer sb = new StringBuffer(leninbyte);
		while (len < leninbyte)
		{
			sb.append(ch);
			len++;
		}
		sb.append(s);
		return sb.toString();
	}

	/**
	 * Creates or overwrites toFile; the finally block closes the writer even when write fails, and
	 * closing flushes the buffered text.
	 */
	public static void writeFile(String text, String toFile, String charsetName)
			throws IOException
	{

		BufferedWriter writer = null;
		try
		{
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(toFile), charsetName));

			writer.write(text);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;

		}
		finally
		{
			if (writer != null)
				writer.close();
		}
	}

	/**
	 * cmd is prepared as a call whose parameter 1 is registered as an Oracle REF CURSOR, and the
	 * returned cursor is dumped to the file; the finally block closes the cursor, then the
	 * statement, on every path.
	 */
	public static void exportFromDB(Connection cn, String cmd,
			String fullfilename, String charsetName) throws IOException,
			SQLException
	{
		CallableStatement call = null;

		ResultSet rsData = null;

		try
		{
			call = cn.prepareCall(cmd);
			call.registerOutParameter(1, OracleTypes.CURSOR);
			call.execute();
			rsData = (ResultSet) call.getObject(1);
			dumpResultSet(rsData, fullfilename, charsetName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			if (rsData != null)
				rsData.close();
			if (call != null)
				call.close();
		}

	}

	/**
	 * Expects s to begin with prefix; the rest is split on prefix into rows, the first holding
	 * column names and each later one values, fields separated by the code-1 character. With |
	 * standing for it, prefix+"ID|NAME"+prefix+"7|X" gives one map {ID=7, NAME=X}. Any failure,
	 * including a missing prefix, null input or a row with fewer values than names, is logged and
	 * gives an empty list.
	 */
	public static List<Map<String, String>> impStringToHashMap(String s)
	{
		try
		{
			int prefixseq = s.indexOf(prefix);
			if (prefixseq != 0)
			{
				throw new Exception("Not a FIX prefix:" + s);
			}
			String[] rows = s.substring(prefix.length()).split(prefix);
			String[] colnames = rows[0].split(String.valueOf(splitchar));
			List<Map<String, String>> l = new ArrayList<Map<String, String>>(
					rows.length - 1);
			for (int i = 1; i < rows.length; i++)
			{
				Map<String, String> map = new HashMap<String, String>(colnames.length);
				// The limit -1 keeps trailing empty fields, so a row "7|" gives NAME an empty
				// string instead of failing at colvalues[1].
				String[] colvalues = rows[i].split(String.valueOf(splitchar), -1);
				for (int j = 0; j < colnames.length; j++)
				{
					// Skips empty names, such as the one a leading separator in the header row
					// produces.
					if (colnames[j] != null)
						if (!colnames[j].equals(""))
							map.put(colnames[j], colvalues[j]);
				}
				l.add(map);
			}
			return l;

		}
		catch (Exception e)
		{
			SLF4JLoggerProxy.error(DBUtil.class, e);
		}
		return new ArrayList(0);
	}

	public static List<Map<String, String>> buildListOfMapUsingMsgType(
			String msgtype, String cmd, Connection cn) throws Exception
	{
		// The statement was set to closeOnCompletion, so closing rsData in finally releases the
		// statement too.
		ResultSet rsData = getResultSetUsingMsgType(msgtype, cmd, cn);
		try
		{
			return buildListOfMapRecords(rsData);
		}
		finally
		{
			rsData.close();
		}
	}

	/**
	 * Parameter 1 of cmd must be the cursor out parameter and parameter 2 takes msgtype; the
	 * caller owns the returned result set and must close it, which also closes the statement.
	 */
	public static ResultSet getResultSetUsingMsgType(String msgtype,
			String cmd, Connection cn) throws Exception
	{
		CallableStatement call = null;
		ResultSet rsData = null;
		try
		{
			call = cn.prepareCall(cmd);			
			// closed with the cursor that the caller closes
			call.closeOnCompletion();
			call.registerOutParameter(1, OracleTypes.CURSOR);
			
			call.setString(2, msgtype);			
			call.execute();
			rsData = (ResultSet) call.getObject(1);						
			return rsData;
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Like getResultSetUsingMsgType, but cmd has only the cursor parameter.
	 */
	public static ResultSet getResultSetUsingSQL(String cmd, Connection cn) throws Exception
	{
		CallableStatement call = null;
		ResultSet rsData = null;
		try
		{
			call = cn.prepareCall(cmd);			
			// closed with the cursor that the caller closes
			call.closeOnCompletion();
			call.registerOutParameter(1, OracleTypes.CURSOR);
			
			call.execute();
			rsData = (ResultSet) call.getObject(1);						
			return rsData;
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	

	/**
	 * The driver is instantiated from its class name and asked to connect directly, without
	 * DriverManager; by the JDBC contract Driver.connect returns null when the driver does not
	 * accept the URL, so null can come back here.
	 */
	public static Connection getConnection(String strDriver, String strUrl,
			String strUserName, String strPassword) throws Exception
	{
		try
		{			
			Properties prtConnect = new Properties();
			prtConnect.setProperty("user", strUserName);
			prtConnect.setProperty("password", strPassword);
			Driver drv = (Driver) Class.forName(strDriver).newInstance();
			return drv.connect(strUrl, prtConnect); 
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	public static Connection getConnection(String strUrl,	String strUserName, String strPassword) throws Exception
	{
		// Uses the Oracle JDBC driver class.
		return getConnection("oracle.jdbc.driver.OracleDriver",strUrl, strUserName, strPassword);
	}

	//decode data from xmlencoded to map data
	public static Object decodeString(String message) throws Exception {
		try{
			
			// Reads only the first object in the XML, of whatever type was written, such as the
			// lists and maps from encodeListToString or encodeMapToString.
			XMLDecoder xmlDecoder = DBUtil.createDecoder(message);
			return xmlDecoder.readObject();
			
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Runs prname as SQL through Spring, binding each ':name' placeholder from the map entry with
	 * that key; the result is always true, and failures come as Spring's unchecked
	 * DataAccessException rather than SQLException.
	 */
	public static boolean processProcedure(DataSource ds, String prname, Map<String,String> prvalue) throws SQLException
	{
		NamedParameterJdbcTemplate tempate = new NamedParameterJdbcTemplate(ds);
		tempate.execute(prname, prvalue, ps -> ps.execute());
		return true;
	}

	
}
