/*
 * Converts JDBC result sets into lists of column-label-to-string maps, serializes such lists and
 * maps to XML with java.beans.XMLEncoder, and decodes them back after checking every element
 * against an allow-list. It also writes a padded text dump of a result set to a file, splits
 * SOH-delimited FIX-prefixed text into row maps, and opens JDBC connections by driver class name.
 * The pad-width table hstformatdef is static and shared: buildFormatDef replaces it, dumpResultSet
 * adds each column's precision to it, and formatString reads it for every cell. encodeRefToString
 * feeds buildListOfMapRecords into encodeListToString, and decodeString relies on createDecoder
 * for its check.
 */
package com.vellanix.fo.client.jms;

import com.vellanix.fo.util.log.SLF4JLoggerProxy;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * 数据库工具
 */
public class DBUtil {

    /**
     * Each row becomes a Hashtable keyed by column label. Values go through String.valueOf, so a
     * SQL NULL becomes the text "null" and never a null value, which Hashtable would reject. A
     * null result set yields an empty list, and duplicate labels keep the last column's value.
     */
    public static List buildRawListOfMapRecords(ResultSet rs) throws SQLException {
        List l = new LinkedList();
        if (rs != null) {
            // 得到结果集(rs)的结构信息，比如字段数、字段名等
            ResultSetMetaData rsmd = rs.getMetaData();
            // One more than the column count, so the 1-based loop below runs from 1 to the count
            // inclusive; with 3 columns it visits 1, 2 and 3.
            int columnCount = rsmd.getColumnCount() + 1;

            while (rs.next()) {
                Hashtable map = new Hashtable();
                for (int i = 1; i < columnCount; i++) {
                    map.put(rsmd.getColumnLabel(i), String.valueOf(rs.getObject(i)));
                }
                l.add(map);
            }
            return l;
        } else {
            return l;
        }
    }

    /**
     * Reads every remaining row, so the result set is consumed.
     */
    public static String encodeRefToString(ResultSet rs) throws SQLException {
        // 将结果集转换为记录列表后再编码
        List l = buildListOfMapRecords(rs);
        return encodeListToString(l);
    }

    public static String encodeListToString(List messages) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XMLEncoder xmlEncoder = new XMLEncoder(bos);
        xmlEncoder.writeObject(messages);
        // close flushes the encoder and writes the closing tags; reading bos before it would give
        // incomplete XML. The bytes then become a String in the platform default charset and are
        // also printed to standard output.
        xmlEncoder.close();
        String serializedMap = bos.toString();
        System.out.println(serializedMap);
        return serializedMap;
    }

    public static String encodeMapToString(Hashtable message) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XMLEncoder xmlEncoder = new XMLEncoder(bos);
        xmlEncoder.writeObject(message);
        xmlEncoder.close();
        String serializedMap = bos.toString();
        return serializedMap;
    }

    /**
     * Same as buildRawListOfMapRecords but with HashMap rows and generic types; this is the form
     * that encodeRefToString encodes.
     */
    public static List<Map<String, String>> buildListOfMapRecords(ResultSet rs) throws SQLException {
        List<Map<String, String>> l = new LinkedList<Map<String, String>>();
        if (rs != null) {
            // 得到结果集(rs)的结构信息，比如字段数、字段名等
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount() + 1;

            while (rs.next()) {
                Map<String, String> map = new HashMap<String, String>();
                for (int i = 1; i < columnCount; i++) {
                    map.put(rsmd.getColumnLabel(i), String.valueOf(rs.getObject(i)));
                }
                l.add(map);
            }
            return l;
        } else {
            return l;
        }
    }

    public static void dumpResultSet(ResultSet rs, String fullfilename, String charsetName) throws SQLException, IOException {

        try {
            StringBuffer buf = new StringBuffer();
            if (rs != null) {
                // 得到结果集的结构信息，比如字段数、字段名等
                ResultSetMetaData rsmd = rs.getMetaData();
                int columnCount = rsmd.getColumnCount() + 1;
                // 记下该 ResultSet 对象中的列数。遍历每一列以获取字段名
                for (int i = 1; i < columnCount; i++) {
                    // 获取指定字段的名称
                    buf.append(rsmd.getColumnLabel(i));
                    // Stores each column's precision as its pad width in the shared table, so
                    // formatString pads every dumped column to its precision rather than to the
                    // "*" default. These entries remain for later calls.
                    hstformatdef.put(rsmd.getColumnLabel(i), rsmd.getPrecision(i));
                    buf.append("  ");
                }
                buf.append("\n===========================================\n");
                // 逐行查询并格式化显示
                while (rs.next()) {
                    for (int i = 1; i < columnCount; i++) {
                        // A null cell reaches padRight as null and becomes pure padding.
                        buf.append(DBUtil.formatString(rs.getObject(i), rsmd.getColumnLabel(i), charsetName));
                    }
                    buf.append("\n");
                }
            }
            // 写文件
            DBUtil.writeFile(buf.toString(), fullfilename, charsetName);
        } catch (IOException e) {
            throw e;
        }
    }

    private static Hashtable<String, Integer> hstformatdef = new Hashtable<String, Integer>();

    private static final String allregex = "*";
    private static final char appendchar = ' ';
    private static final char splitchar = (char) 1;// SOH FIX消息中的分隔符
    public static final String prefix = "8=FIX..";

    /**
     * Replaces the table rather than clearing it, which drops entries added by earlier dumps. "*"
     * is the fallback width for labels with no entry of their own.
     */
    public static void buildFormatDef() {
        hstformatdef = new Hashtable<String, Integer>();
        hstformatdef.put(allregex, 30);
        hstformatdef.put("MR_LOANLIMIT", 15);
        hstformatdef.put("FULLNAME", 95);

    }

    /**
     * 函数功能说明 根据列的格式定义填充对象 输入参数 object 参数说明 object：需要填充的对象 返回值 填充后的对象
     * 
     * @throws UnsupportedEncodingException
     */
    public static Object formatString(Object object, String columnLabel, String charsetName) throws UnsupportedEncodingException {

        if (hstformatdef == null) {// 为空不需要格式化
            return object;
        } else if (hstformatdef.isEmpty()) {// 为空不需要格式化
            return object;
        } else {
            // An exact label entry wins over the "*" default; with only "*"=30, a column FOO is
            // padded to 30 bytes. With neither entry present, the value is returned unchanged.
            if (hstformatdef.containsKey(columnLabel))
                return padRight(object, appendchar, hstformatdef.get(columnLabel), charsetName);
            else if (hstformatdef.containsKey(allregex)) {
                return padRight(object, appendchar, hstformatdef.get(allregex), charsetName);
            } else {
                return object;
            }
        }
    }

    /**
     * 函数功能说明 在内容前填充字符，使其按字节宽度右对齐 输入参数 s 参数说明 leninbyte：返回串需要的字节宽度，内容超长时不截断。
     * 
     * @throws UnsupportedEncodingException
     */
    public static String padRight(Object s, char ch, int leninbyte, String charsetName) throws UnsupportedEncodingException {

        // A null value gives leninbyte pad chars and no text.
        if (s == null) {
            StringBuffer sb = new StringBuffer(leninbyte);
            for (; leninbyte > 0; leninbyte--) {
                sb.append(ch);
            }
            return sb.toString();
        }
        // Width is measured in bytes of the given charset, while each pad char counts as one byte.
        // "AB" padded to 5 gives three spaces then "AB"; in UTF-8 a single Chinese character takes
        // 3 bytes and gets 2 spaces. Content already at or over the width is returned as is.
        int len = String.valueOf(s).getBytes(charsetName).length;

        StringBuffer sb = new StringBuffer(leninbyte);
        for (; len < leninbyte; len++) {
            sb.append(ch);
        }
        sb.append(s);
        return sb.toString();
    }

    /**
     * 功能：按照指定的编码以字节流的形式写入文件
     * 
     * @param text 写入内容
     * @param charsetName 编码
     * @throws IOException
     */
    public static void writeFile(String text, String toFile, String charsetName) throws IOException {
        BufferedWriter writer = null;
        try {
            // FileOutputStream replaces any existing file, and the writer encodes with
            // charsetName.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(toFile), charsetName));
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (writer != null) {
                // Closing in finally also flushes the buffered text, so the file is complete only
                // after this runs.
                writer.close();// 关闭流
            }
        }
    }

    /**
     * 函数功能说明 实现String->ListofMap 输入参数 String s 参数说明 s FIX格式的String 返回值 ListofMap
     */
    public static List<Map<String, String>> impStringToHashMap(String s) {
        try {
            // 检查前缀是否符合
            int prefixseq = s.indexOf(prefix);
            if (prefixseq != 0) {
                throw new Exception("Not a FIX prefix:" + s);
            }
            // 按照前缀切割,生成行值数组
            String[] rows = s.substring(prefix.length()).split(prefix);
            // 取第一行的字段名
            String[] colnames = rows[0].split(String.valueOf(splitchar));
            List<Map<String, String>> l = new ArrayList<Map<String, String>>(rows.length - 1);
            // 轮询所有行
            for (int i = 1; i < rows.length; i++) {
                Map<String, String> map = new HashMap<String, String>(colnames.length);
                String[] colvalues = rows[i].split(String.valueOf(splitchar), -1);
                for (int j = 0; j < colnames.length; j++) {
                    // Empty names are skipped so they create no "" key; the value at that index is
                    // ignored.
                    if (colnames[j] == null || colnames[j].equals("")) {
                        continue;
                    }
                    // A row with fewer values than names throws an index exception, which lands in
                    // the catch and returns an empty list for the whole text.
                    map.put(colnames[j], colvalues[j]);
                }
                l.add(map);
            }
            return l;
        } catch (Exception e) {
            SLF4JLoggerProxy.error(DBUtil.class, e);
            return new ArrayList<Map<String, String>>();
        }
    }

    /**
     * 获取制定的数据库，的连接。
     * 
     * @param strDriver 驱动名称。
     * @param strUrl 数据库URL。
     * @param strUserName 用户名。
     * @param strPassword 密码。
     * @return Connection
     * @throws Exception
     */
    public static Connection getConnection(String strDriver, String strUrl, String strUserName, String strPassword) throws Exception {

        try {
            Properties prtConnect = new Properties();
            prtConnect.setProperty("user", strUserName);
            prtConnect.setProperty("password", strPassword);
            // 如果使用connect，则必须转换。下面是由类名获取该驱动的一个实例
            Driver drv = (Driver) Class.forName(strDriver).newInstance();
            // 由用户和密码获取连接对象
            return drv.connect(strUrl, prtConnect);
        } catch (Exception e) {
            throw e;
        }
    }

    public static Connection getConnection(String strUrl, String strUserName, String strPassword) throws Exception {
        // Delegates with a fixed driver class name, so that driver must be on the classpath.
        return getConnection("oracle.jdbc.driver.OracleDriver", strUrl, strUserName, strPassword);
    }

    /**
     * 函数功能说明 实现将String转换为相应的对象 输入参数 String message 参数说明 message：XML编码的对象实例 返回值 相应的对象
     */
    public static Object decodeString(String message) throws Exception {
        try {
            // 一次性全读入解析
            XMLDecoder xmlDecoder = createDecoder(message);
            return xmlDecoder.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /** The elements, classes and methods of the texts that the encode methods write: lists and maps of strings. */
    private static final List<String> decodable = Arrays.asList("java class=java.beans.XMLDecoder", "java version",
            "object class=java.util.HashMap", "object class=java.util.Hashtable", "object class=java.util.LinkedList",
            "object class=java.util.ArrayList", "void method=put", "void method=add", "string", "null", "char code");

    /**
     * Returns a decoder over an XML-encoded text that holds only lists and maps of strings; any other element,
     * class or method is refused with an exception before the decoder can build or call it.
     */
    public static XMLDecoder createDecoder(String message) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Rejecting DOCTYPE declarations keeps entity definitions out of the parse.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // "*" returns every element in document order, nested ones included, so each node the
        // decoder will read is checked.
        NodeList elements = factory.newDocumentBuilder().parse(new ByteArrayInputStream(message.getBytes())).getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            NamedNodeMap attributes = element.getAttributes();
            // An element without attributes must be listed by its bare tag name, such as "string"
            // or "null"; a bare "void" or "object" is refused.
            if (attributes.getLength() == 0 && !decodable.contains(element.getTagName())) {
                throw new Exception("Not decodable:" + element.getTagName());
            }
            for (int j = 0; j < attributes.getLength(); j++) {
                String entry = element.getTagName() + " " + attributes.item(j).getNodeName();
                // Each attribute passes either as "tag attr" for any value, as with "java version"
                // or "char code", or as an exact "tag attr=value". So <object
                // class="java.util.HashMap"> passes, while <void property="x"> throws.
                if (!decodable.contains(entry) && !decodable.contains(entry + "=" + attributes.item(j).getNodeValue())) {
                    throw new Exception("Not decodable:" + entry + "=" + attributes.item(j).getNodeValue());
                }
            }
        }
        // The decoder reads a fresh stream over the same bytes, both taken with the platform
        // default charset, so it parses the text that was checked.
        return new XMLDecoder(new ByteArrayInputStream(message.getBytes()));
    }
}
