package com.vellanix.gw.fo.dbms.oracle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import oracle.jdbc.OracleDriver;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

public class DBUtil {
	
	/** The fix application layer log field separator. */
	private static final char splitchar = '\u0001';
	
	/** Use empty fix version. */
	private static final String prefix = "8=FIX..";
	
	public static String dumpResultSet(ResultSet rs) throws SQLException {

		StringBuffer buf = new StringBuffer();

		if (rs != null) {
			
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount() + 1;
				
			// Header 행.
			buf.append(prefix);
			buf.append(splitchar);
			for (int i = 1; i < columnCount; i++) {
				
				String label = rsmd.getColumnLabel(i);
				
				buf.append(label);
				buf.append(splitchar);
			}
			
			// Value 행.
			while (rs.next()) {
				buf.append(prefix);
				buf.append(splitchar);
				for (int i = 1; i < columnCount; i++) {
					
					Object value = rs.getObject(i);
					
					buf.append(value);
					buf.append(splitchar);
				}
			}
		}

		return buf.toString();
	}

	private static void appendHeader(StringBuilder buf, ResultSetMetaData rsmd, int columnCount) throws SQLException {
		buf.append(prefix);
		buf.append(splitchar);
		for (int i = 1; i < columnCount; i++) {			
			String label = rsmd.getColumnLabel(i);
			buf.append(label);
			buf.append(splitchar);
		}
	}

	private static void appendRow(StringBuilder buf, ResultSet rs, int columnCount) throws SQLException {
		buf.append(prefix);
		buf.append(splitchar);
		for (int i = 1; i < columnCount; i++) {
			
			String value = rs.getString(i);
			if (rs.wasNull()) value = "";
			buf.append(value);
			buf.append(splitchar);
		}
	}
	
	/**
	 * Splits the result set into at most maxPages pages of at most maxRows rows, each
	 * starting with a header, and returns them as an Oracle string array in vReturnArray[0].
	 * Rows past the last page are not read.
	 * 
	 * @param rs
	 * @param maxRows
	 * @param maxPages
	 * @param vReturnArray
	 * @throws SQLException
	 */
	public static void dumpResultSetToArray(ResultSet rs, int maxRows, int maxPages, ARRAY[] vReturnArray) throws SQLException{
		
		String[] tempResult = new String[maxPages];
		
		StringBuilder buf = new StringBuilder();
				
		if (rs != null) {
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount() + 1;
				
			// Header 행.			
			DBUtil.appendHeader(buf, rsmd, columnCount);

			boolean isOnlyHeader = true;
			
			int iCountRowPerPage = 0;
			int iPageIndex = 0;
			
			while (iPageIndex < maxPages && rs.next()) {
				
				// Value 행.
				DBUtil.appendRow(buf, rs, columnCount);
								
				isOnlyHeader = false;
				
				if ( ++iCountRowPerPage >= maxRows ) {		
					// 하나의 페이지에 데이터를 채울 수 있는 데이터 행이 다 차면,
					// 그 때까지의 버퍼를 페이지 배열에 넣고.
					tempResult[iPageIndex] = buf.toString();
					
					// 페이지 Index 증가시키고.
					iPageIndex++;			
					// 0으로 리셋.
					iCountRowPerPage = 0;
					
					// 새로운 버퍼를 할당하고 Header를 채운다.
					buf = new StringBuilder();
					DBUtil.appendHeader(buf, rsmd, columnCount);
										
					isOnlyHeader = true;
				}
			}			
			if ( isOnlyHeader == false ) {
				// 처리중이던 버퍼를 배열에 넣고,
				tempResult[iPageIndex] = buf.toString();
				// 배열의 Index를 증가시킨다.
				iPageIndex++;
			} 
			
			// 새로 page 배열 생성 (정확한 개수만큼만 loop 돌기 위함).
			String[] result = new String[iPageIndex];
			// iPageIndex 개수 만큼만 copy.
			for ( int j = 0; j < iPageIndex; j++)  {
				result[j] =  tempResult[j];
			}
			
			// Connection of the database session running this code.
			Connection conn = new OracleDriver().defaultConnection();

			ArrayDescriptor desc = ArrayDescriptor.createDescriptor("SIMPLESTRINGARRAYTYPE", conn);
			vReturnArray[0] = new ARRAY(desc, conn, result);		
		}
		 
	}
	

}
