/*
 * Compresses text into a String that carries the compressed bytes, and back, in two independent
 * pairs. compressGZip/uncompressGZip use java.util.zip streams, while compress/unCompress drive
 * JZlib one byte at a time in gzip format. Compressed bytes travel as ISO-8859-1 text, which maps
 * each byte 0–255 to one char and back without loss, so the String must not be re-encoded in
 * another charset between the two calls. Plain text goes to bytes and back with the platform
 * default charset, and truncStr shortens long strings for logs.
 */
package com.vellanix.fo.mserver;

import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.GZIPException;
import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class GZipUtil
{
	private static final Logger log = LoggerFactory.getLogger(GZipUtil.class);
	/**
	 * truncStr keeps MAX_SUB characters from each end of a string of MAX_LENGTH or more
	 * characters: a 25-character string becomes its first 10, ".:25:.", then its last 10.
	 */
	private static final int MAX_LENGTH = 20;
	private static final int MAX_SUB = 10;
	
	public static String compressGZip(String uncompressed)
	{
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gzos = new GZIPOutputStream(baos);
			byte[] uncompressedBytes = uncompressed.getBytes();
			gzos.write(uncompressedBytes,0, uncompressedBytes.length);
			gzos.close();
			return  new String(baos.toByteArray(), StandardCharsets.ISO_8859_1);
		}
		catch (IOException e)
		{
			// A failure is logged and gives null.
			log.error("compressGZip.:" + uncompressed,e);
		}

		return null;
	} 

	public static String uncompressGZip(String strBytes)
	{
		try
		{
			GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(strBytes.getBytes(StandardCharsets.ISO_8859_1)));

			OutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = gzipInputStream.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			gzipInputStream.close();
			out.close();
			
			return out.toString();
		}
		catch (Exception e)
		{
			log.error("uncompressGZip.:["+ new String(strBytes)+"]",e);
			
			e.printStackTrace();
		}
				
		// A failure gives an empty string, unlike compressGZip, which gives null.
		return "";
	}

	public static String compress(String input){
		byte[] uncompressedBytes = input.getBytes();
		// room for any input: deflate adds only a few bytes to what it cannot compress
		int comprLen = 40000 + uncompressedBytes.length;
		byte[] compr = new byte[comprLen];		
		int err;
		Deflater deflater = null;				    

		try {
			// window bits 31 produce gzip output
			deflater = new Deflater(JZlib.Z_DEFAULT_COMPRESSION, 31);
		} catch (GZIPException e2) {
		}
		deflater.setInput(uncompressedBytes);
		deflater.setOutput(compr);
		
		// avail_in and avail_out of 1 feed one byte and allow one output byte per call; the loop
		// stops once all input is consumed or the output buffer is full.
		while(deflater.total_in!=uncompressedBytes.length &&
				deflater.total_out<comprLen){
			deflater.avail_out=1;
			deflater.avail_in=1; 
			err=deflater.deflate(JZlib.Z_NO_FLUSH); 
			CHECK_ERR(deflater, err, "deflate");
		}
		
		// Z_FINISH is repeated with one byte of room until deflate reports Z_STREAM_END, and any
		// result other than Z_OK throws through CHECK_ERR.
		while(true){
			deflater.avail_out=1;
			err=deflater.deflate(JZlib.Z_FINISH);
			if(err==JZlib.Z_STREAM_END)break;
			CHECK_ERR(deflater, err, "deflate");
		}  

		err=deflater.end();
		CHECK_ERR(deflater, err, "deflateEnd");
		// The total output is the count of bytes written, so the copy trims the unused tail of
		// compr.
		int i =(int)deflater.getTotalOut(); 
		byte[] result = new byte[i];
		
		System.arraycopy(compr, 0, result, 0, i);

		
		return new String(result, StandardCharsets.ISO_8859_1);
	}

	public static String unCompress(String incompr){
		byte[] compr = incompr.getBytes(StandardCharsets.ISO_8859_1);
		int comprLen = compr.length;
		// Output room starts at 40000 bytes and doubles whenever it fills.
		int uncomprLen=40000;
		byte[] uncompr=new byte[uncomprLen]; 

		Inflater inflater = null;	

		int err;    	    
		try {
			// window bits 47 detect zlib or gzip headers automatically
			inflater = new Inflater(47);
		} catch (GZIPException e2) {

		}
		inflater.setInput(compr);
		inflater.setOutput(uncompr);

		while(inflater.total_in<comprLen){
			if(inflater.total_out==uncomprLen){
				// a longer text: twice the room, keeping what is inflated
				uncompr=Arrays.copyOf(uncompr, uncomprLen*=2);
				// After the first growth uncomprLen is 80000, so output resumes at offset 40000
				// with 40000 bytes free.
				inflater.setOutput(uncompr, uncomprLen/2, uncomprLen/2);
			}
			inflater.avail_out=1; 
			inflater.avail_in=1; 
			err=inflater.inflate(JZlib.Z_NO_FLUSH);
			// The end of the gzip stream stops the loop even if input bytes remain.
			if(err==JZlib.Z_STREAM_END){
				break;
			}
			CHECK_ERR(inflater, err, "inflate");
		}

		err=inflater.end();

		CHECK_ERR(inflater, err, "inflateEnd");
		
		int i =(int)inflater.getTotalOut(); 
		byte[] result = new byte[i];
		System.arraycopy(uncompr, 0, result, 0, i);			
		// Decodes with the platform default charset, matching getBytes in compress.
		return new String(result)	;
	}
	
	/**
	 * Treats every result other than Z_OK as fatal: prints the stream's message and throws
	 * IllegalStateException, so callers test for Z_STREAM_END before calling it wherever that
	 * result is expected.
	 */
	static void CHECK_ERR(ZStream z, int err, String msg){
		if(err!=JZlib.Z_OK){
			if(z.msg!=null)System.out.print(z.msg+" ");
			System.out.println(msg+" error: "+err);
			throw new IllegalStateException(msg+" error: "+err);
		}
	}
	
	public static String truncStr(String str) 
	{
		if (str!=null && str.length()>=MAX_LENGTH) 
		{
			int length = str.length();
			return str.substring(0, MAX_SUB) + ".:" + length +":."+str.substring(length - MAX_SUB);
		}
		return str;
	}
}
