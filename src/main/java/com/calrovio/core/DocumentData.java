package com.calrovio.core;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Stored object that keeps a reference (document ID) to content held 
 * in the document store rather than the content itself.<p/>
 *
 * The content is supplied by a StreamDataProvider when the object is saved.<p/>
 */
		
public class DocumentData extends StoredObject implements StreamMetadata {

public static void columns (Columns cols) {
	cols.add ("DocumentID",				"char(80)");
	cols.add ("FileName",               "char(80)");
	cols.add ("ContentType",			"char(100)");
	}

private StreamDataProvider				streamProvider;
private String							contentType;
private String                    		fileName         = "";
/**
 * Set only while loading or by saveDoc after the content is stored.
 */
private String	                        documentID;

public DocumentData (String ofType) {
	contentType = ofType;
	}

public DocumentData () {}

public void setStreamDataProvider (StreamDataProvider provider) {
	streamProvider = provider;
	}

public StreamDataProvider getStreamDataProvider () {
	return streamProvider;
	}

public String getDocumentID () {
	return documentID;
	}

public void setDocumentID (String docID) {
	if (loading ())
		documentID = docID;
	else
		throw new Set_Not_Allowed ("Document ID");
	}

public String getContentType () {
	// A blank type is replaced by the default and kept, so later reads return the same value.
	if (StringUtility.isWhite (contentType))
		contentType = "application/octet-stream";
	return contentType;
	}
	
public void setContentType (String contentType) {
	this.contentType = contentType;
	}

public String getFileName () {
	return fileName;
	}

public void setFileName (String fileName) {
	this.fileName = trim(fileName);
	}

// keeps the last 80 characters
private static String trim (String s) {
	if (s == null) return "";
	int len = s.length ();
	return len <= 80 ? s : s.substring (len-80, len);
	}

public InputStream getContent () {
	if (!DocumentStore.available ()) throw new SORuntimeException ("Document Server not available");
	DocumentStore store = new DocumentStore ();
	try {
		Document d = store.retrieve (documentID);
		return d.getInputStream ();
		}
	catch (Exception e) {
		throw new SORuntimeException (e);
		}
	}

private void saveDoc () throws Exception {
	// store the content whenever the object is inserted or updated
	if (updated () || inserted ()) {
		if (streamProvider == null) throw new SOException ("No Stream Data Provider");
		if (!DocumentStore.available ()) throw new SOException ("Document Server not available");
		DocumentStore store = new DocumentStore ();
		InputStream in = null;
		try {
			in = streamProvider.getStream (this);
			// A null stream means the provider writes its content instead. The content is buffered
			// in a temp file that is removed when the JVM exits.
			if (in == null) {
				// need to write the data out to a file
				File file = File.createTempFile ("DStore", "store");
				file.deleteOnExit ();
				BufferedOutputStream out = new BufferedOutputStream (new FileOutputStream (file));
				try {
					streamProvider.writeStream (this, out);
					}
				finally {
					out.close ();
					}
				documentID = store.store (file, getContentType ());
				}
			else
				documentID = store.store (in, getContentType ());
			}
		catch (Data_Not_Changed dnc) {
			// unchanged data is only an error when the object is being inserted
			if (inserted ()) throw dnc;
			}
		finally {
			try {
				if (in != null) in.close ();
				}
			catch (Exception ignore) {}
			// The store is closed whether or not storing succeeded.
			store.close ();
			}
		}
	}

public void validate () throws Exception {
	// saveDoc must run first so documentID is assigned before the blank check below.
	saveDoc ();
	if (StringUtility.isWhite (documentID)) throw new Invalid_Value ("Document ID");
	// Called for its side effect of storing the default type before the superclass validates.
	getContentType ();
	super.validate ();
	}

public String toString () {
	return "Doc: " + contentType;
	}

}
