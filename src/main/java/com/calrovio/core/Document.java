/*
 * Wraps a document's content stream with its byte length, kind number and mime type, and offers
 * static lookups between mime types, kind numbers and file extensions. The lookup tables are
 * filled once from the FinancialDocumentTypes table and topped up with fixed defaults, and unknown
 * input falls back to pdf. Streams returned by getInputStream all wrap the one stream and share
 * one remaining-length counter. A Server implementation is named through setServerClassName and
 * built by createServer.
 */
package com.calrovio.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Document (file) metadata; has access to content via InputStream 
 * rather than a passed array of bytes.
 */

public class Document {

/**
 * implementation class set by setServerClassName ()
 */

public interface Server {

public String store (File file) throws Exception ;
	
public Document retrieve (String id) throws Exception ;

void close ();

}

/**
 * remaining length of the input stream
 */

private long					length;
private final InputStream 		is;
private final int 				nature;
private final String 			mime;

/**
 * Document input stream with its length, nature and mime type 
 */

public Document (long length, InputStream is, int nature, String mime) {
	this.length = length;
	this.is = is;
	this.nature = nature;
	this.mime = mime;
	}

public int getNature () {
	return nature;
	}

public String getMime () {
	return mime;
	}

public long getLength () {
	return length;
	}

public InputStream getInputStream () {
	return new LengthInputStream (is);
	}

/** 
 * close if possible the underlying input stream
 */

public void close () {
	try {
		is.close ();
		}
	catch (Exception ignore) {}
	}

/**
 * wrapper for close
 */
protected void finalize () throws Throwable {
	try {
		close ();
		}
	catch (Exception ignore) {
		}
	finally {
		super.finalize();
		}
	}

public String getFileExtension () {
	return getFileExtension (nature);
	}

private static Hashtable <String, String> 	fileExtensions;
private static Hashtable <Integer, String> 		fileNature;

private static synchronized Hashtable <String, String> fileExtensions () {
	// Both tables are built together here, so fileNature calls this method first.
	if (fileExtensions == null) {
		fileExtensions = new Hashtable <String, String> ();
		fileNature = new Hashtable <Integer, String> ();
		RawSQL sql = new RawSQL ("SELECT DocumentType,MimeType,FileExtension FROM FinancialDocumentTypes");
		sql.execute ();
		ResultSet rs = sql.getResult ();
		while (!sql.eoq ()) {
			// A row that fails to be read or trimmed is skipped without stopping the scan.
			try {
				int nature = rs.getInt (1);
				String ext;
				// document types 12 and 13 are delivered as pdf
				if (nature == 12 || nature == 13)
					ext = "pdf";
				else
					ext = rs.getString (3).trim ();
				// The same extension goes into both tables, so for kinds 12 and 13 the row's mime
				// type also maps to pdf.
				fileExtensions.put (rs.getString (2).trim (), ext);
				fileNature.put (nature, ext);
				}
			catch (Exception ignore) {}
			sql.skip ();
			}
		sql.close ();
		}
	// add some defaults
	fileExtensions.put ("text/plain", "txt");
	fileExtensions.put ("text/html", "html");
	fileExtensions.put ("application/pdf", "pdf");
	fileExtensions.put ("image/gif", "gif");
	fileExtensions.put ("image/jpg", "jpg");
	fileExtensions.put ("image/png", "png");
	fileExtensions.put ("image/xcf", "xcf");
	fileExtensions.put ("image/svg+xml", "svg");
	fileExtensions.put ("image/tiff", "tif");
	fileExtensions.put ("application/msword", "doc");
	fileExtensions.put ("application/vnd.ms-excel", "xls");
	fileExtensions.put ("application/vnd.ms-powerpoint", "ppt");
	// new MS stuff using XML
	fileExtensions.put ("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
	fileExtensions.put ("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
	fileExtensions.put ("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
	// open document formats
	fileExtensions.put ("application/vnd.oasis.opendocument.text", "odt");
	fileExtensions.put ("application/vnd.oasis.opendocument.spreadsheet", "ods");
	fileExtensions.put ("application/vnd.oasis.opendocument.presentation", "odp");
	// source
	fileExtensions.put ("text/x-java", "java");
	
	// The defaults sit outside the null check, so each call writes them again and they override
	// any table row with the same mime type.
	return fileExtensions;
	}

private static Hashtable <Integer, String> fileNature () {
	fileExtensions ();
	return fileNature;
	}

public static String getFileExtension (String mimeType) {
	if (mimeType == null) return "pdf";
	String ext = fileExtensions ().get (mimeType);
	if (ext == null) ext = "pdf";
	return ext;
	}

public static String getFileExtension (int docNature) {
	String ext = fileNature ().get (docNature);
	if (ext == null) ext = "pdf";
	return ext;
	}

/**
 * Returns a mime type that best represents the file extension.
 * @param	fileExtension
 *			file name or the letters following the final period 
 */

public static String getMimeType (String fileExtension) {
	// Only the text after the last dot is compared, so "report.final.docx" searches for "docx".
	// The search is linear, and when several mime types share an extension, the one returned
	// depends on Hashtable order.
	int dot = fileExtension.lastIndexOf ('.');
	if (dot >= 0) fileExtension = fileExtension.substring (dot + 1);
	Set <String> set = fileExtensions ().keySet ();
	Iterator <String> iterator = set.iterator ();
	while (iterator.hasNext ()) {
		String mime = iterator.next ();
		if (fileExtensions.get (mime).equals (fileExtension)) return mime;
		}
	return "application/pdf";
	}

/**
 * utility method to copy an input stream to an output stream
 * both streams are closed
 */

public static void copy (InputStream input, OutputStream output) throws IOException {
	BufferedOutputStream out = null;
	if (output instanceof BufferedOutputStream)
		out = (BufferedOutputStream) output;
	else
		out = new BufferedOutputStream (output);
	BufferedInputStream in = new BufferedInputStream (input);
	int ch;
	while ((ch = in.read ()) != -1) out.write (ch);
	out.close ();
	in.close ();
	}




/**
 * Inner class to get the correct number of bytes out of the input stream
 */

  	class LengthInputStream extends FilterInputStream {
  		
  	protected LengthInputStream (InputStream in) {
  		super (in);
  		}

  	public int read () throws IOException {
  		// Once the counter reaches zero, this reports end of stream even if the underlying stream
  		// holds more bytes.
  		if (length > 0L) {
  			length -= 1;
  			return super.read ();
  			}
  		return -1;
  		}
  		
  	public int read (byte[] b, int off, int len) throws IOException {
  		// A zero or negative request returns that value unchanged. Otherwise the request is cut to
  		// the remaining length, so asking for 4096 with 10 left reads at most 10, and -1 comes
  		// back once nothing remains.
  		if (len <= 0) return len;
  		if (length < len) len = (int) length;
  		if (len <= 0) return -1;
  		len = in.read (b, off, len);
  		if (len > 0) length -= len;
  		return len;
 		}

 	public long skip (long n) throws IOException {
 		// The skip is capped at the remaining length, and the counter drops by the capped amount.
 		if (n > length) n = length;
 		length -= n;
 		return in.skip (n);
 		}
		
	}

private static String serverClassName = null;

public static void setServerClassName (String className) {
	serverClassName = className;
	}

public static Server createServer () {
	try {
		// The class is loaded with Document's own class loader. Any failure, such as a name never
		// set or a class that can't be found or built, yields null rather than an exception.
		return (Server) Class.forName (serverClassName, true, Document.class.getClassLoader ()).newInstance ();
		}
	catch (Exception e) {
		return null;
		}
	}


}
