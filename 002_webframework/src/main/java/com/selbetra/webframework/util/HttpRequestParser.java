package com.selbetra.webframework.util;

import com.selbetra.webframework.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * This class takes a HttpRequest as input, and parses it
 * into a HashMap whose values can be retrieved using the v()
 * method.
 *
 * The method respects multiple parameters (e.g. multi-select html 
 * forms etc). It will store multiple values in a list as in the 
 * standard HttpRequest.getParameterValues(String name) method.
 * 
 */
public class HttpRequestParser {

	// contains string values, accessed by variable name
	Map<String, ArrayList> stringParameters = null; 
	// contains FileParams, accessed by (html) variable name
	Map<String, ArrayList<FileParam>> fileParameters = null;
	
	// the directory to which we will save uploaded files
	String filesStorageDirectory = null;
	
	// logger
    Log httpRequestParserLog = Log.getLogger("com.selbetra.webframework.util.httprequestparser");
    
    /**
     * Constructor. 
     * 
     * Pass in the HttpServletRequest object from the caller's doPost method.
     * @filesDir is the directory (or file) name to which you wish to 
     * save any uploaded files (e.g. "/tmp/uploads" is a good place for unix)
     */
    public HttpRequestParser(HttpServletRequest request, String filesDir) 
    	throws FileUploadException 
    {

        // Kept before any parsing because processUploadedFile joins this directory, a "/" and the
        // client filename into the save path.
        filesStorageDirectory = filesDir;
        
        // Only multipart requests create fileParameters; for other requests it stays null, so f
        // and mf return null and fNames returns an empty list.
        boolean isMultipart = ServletFileUpload.isMultipartContent(request); 
        
        if (isMultipart) {
            processMultipartRequest(request);
        } else {
            processNormalRequest(request);
        }
    }

    /**
     * Parses a multi-part http request. 
     * Stores name-value pairs in the stringParameters map.
     * Stores any file stream data to a file on the disk, whose 
     * name is provided by the user of this utility in the form data, and 
     * stored in this class in the fileParameters map.
     */
    private void processMultipartRequest(HttpServletRequest request) throws FileUploadException {

        // Both maps are created before the items are walked, because processFormField and
        // processUploadedFile add to them without a null check.
        stringParameters = new HashMap<String, ArrayList>(5);
        fileParameters = new HashMap<String, ArrayList<FileParam>>(3);

        // Create a factory for disk-based file items
        DiskFileItemFactory factory = new DiskFileItemFactory();

        // Create a new file upload handler
        ServletFileUpload upload = new ServletFileUpload(factory);

        // Parse the request
        List items = upload.parseRequest(request);
        
        // Items arrive in request order, so each per-name list keeps its values in the order they
        // were sent, and v and f return the earliest one.
        Iterator iter = items.iterator();
        while (iter.hasNext()) {

            FileItem item = (FileItem) iter.next();
            
            // process a form field, otherwise a file upload
            if (item.isFormField()) {
            	processFormField(item);
            }
            else {
            	processUploadedFile(item);
            }
        }
    }

    /**
     * Processes a file upload field, saving it into the 
     * directory @filesStorageDirectory, with the filename
     * provided by the user within the form, and stored 
     * within the file field data. An existing file is never replaced.
     */
	private void processUploadedFile(FileItem item) {
		
		if (!item.isFormField()) {
            	
            // get the html field name (as specified in the html form) 
            String fieldName = item.getFieldName();
            
            String fileName = item.getName();

            // Strip any path from the client-supplied filename.
            if (fileName != null) {
            	// getName keeps only the part after the last separator of the server platform,
            	// e.g. "dir/a.txt" becomes "a.txt".
            	File file = new File(fileName);
            	fileName = file.getName();
            }
            
            // The content type will be something like text/plain
            String contentType = item.getContentType();
            // the file size, in bytes
            long sizeInBytes = item.getSize();

            // Write the uploaded file to the provided filesStorageDirectory.
            // This will take the form of @directory/@fileName, or of @directory/1_@fileName,
            // 2_@fileName, ... (the first free one) when a file of that name is already there.
            File uploadedFile = new File(filesStorageDirectory + "/" + fileName);
            for (int n = 1; uploadedFile.isFile(); n++) {
            	uploadedFile = new File(filesStorageDirectory + "/" + n + "_" + fileName);
            }
            
            // The FileParam is recorded only after write succeeds, so a failed save leaves no
            // entry for that file. The exception is logged and the loop goes on with the next
            // item.
            try {
            	log("Uploaded filename is " + fileName);
            	item.write( uploadedFile );
            
            	// store the fact that a file of a certain name was uploaded in this field 
	            FileParam fileParam = new FileParam(fieldName, uploadedFile.getName(), contentType, sizeInBytes);
	
	            // Several files under one field name are appended to the same list in arrival
	            // order.
	            ArrayList<FileParam> fileParams = fileParameters.get(fieldName);
	    		if (fileParams == null) {
	    			// It could have _multiple_ files under the one variable name,
	    			// as in a multi-select html form with file fields.
	    			// we will store all these file parameters.
	    			fileParams = new ArrayList<FileParam>(1);
	    			fileParameters.put(fieldName, fileParams);
	    		}
	    		fileParams.add(fileParam);
            }
            catch(Exception e) {
            	log("ERROR : Failed to save uploaded file " + uploadedFile.getAbsolutePath());
            	e.printStackTrace();
            }
        }
	}

	/**
	 * Stores a name value pair into the map
	 * @param item
	 */
	private void processFormField(FileItem item) {
		
		// A file item passed here is ignored.
		if (item.isFormField()) {
            String name = item.getFieldName();
            String value = item.getString();
            
            // Multiple values can exist for one variable name (e.g.
            // a multi-select html form).  
            // Store these values in an embedded list.

            ArrayList values = stringParameters.get(name);
    		// A list is created only when its first value is added, so a stored list always holds
    		// at least one element.
    		if (values == null) {
    			values = new ArrayList(2);
    			stringParameters.put(name, values);
    		}
    		values.add(value);
        } 
	}

	/**
	 * Extracts the request parameters, and stores in our map
	 */
    private void processNormalRequest(HttpServletRequest request) {

        // The container's map holds String[] values. Each is copied into an ArrayList so
        // stringParameters has the same shape as on the multipart path, and the container's map is
        // never modified.
        Map map = request.getParameterMap();
        // copy out in normal modifiable map...
        Map modifiableCopy = new HashMap(3);

        String[] values; // contains the multiple values for a parameter

        String key;
        Iterator keys = map.keySet().iterator();
        while (keys.hasNext()) {
            key = (String)keys.next();
            values = (String[])map.get(key);
            // Names and values are logged at debug level only.
            log("Received parameter [" + key + "]");
            log("Values = "); 
            ArrayList valuesList = new ArrayList(values.length);
            for (int j = 0; j < values.length; j++) { 
            	log("      [" + values[j] + "]");
            	valuesList.add(values[j]);
            }
            modifiableCopy.put(key, valuesList);
        }
        // Assigned only after every parameter is copied. fileParameters stays null on this path.
        stringParameters = modifiableCopy;
    }

    /**
     * For simplicity of referencing, we log to the httpRequestParserLog
     */
    private void log(String msg) {
    	httpRequestParserLog.debug(msg);
    }

    /**
     * Retrieve a single value, using a name obtained from a form of some source.
     * If there are multiple values provided for the given variable name, this
     * will return the first value.
     */
    public String v(String name) {
        
    	// Returns null both when nothing was parsed and when the name is absent. Only an absent
    	// name logs a warning.
    	if (stringParameters != null) {
    		ArrayList values = stringParameters.get(name);
    		if (values != null && values.size() > 0){
    			return (String)values.get(0);
    		}
    		else {
    			httpRequestParserLog.warn("HttpRequestParse : No value found for " + name);
    		}
    	}
    	return null;
    }
    
    /**
     * Retrieve a list of values from one name provided via a 
     * multi-select form. 
     * 
     * If there was only one value provided, you will still get back a list 
     * with one item.  If there were none, you will get null.
     */
    public ArrayList mv(String name) {

    	// Returns the stored list itself, so changes made by the caller show up in later v and mv
    	// calls.
    	if (stringParameters != null) {
    		return stringParameters.get(name);
    	}
    	return null;
    }
    
    /**
     * When there are multiple HTML Form file fields, all of the same 
     * name, (such as from a multi-select) this will return the first file field.
     */
    public FileParam f(String name) {
        
    	if (fileParameters != null) {
        	ArrayList<FileParam> fileParams = fileParameters.get(name);
        	if (fileParams != null && fileParams.size() > 0) {
        		// The first file sent under this name.
        		return fileParams.get(0);
        	}
    	}
        return null;
    }
    
    /**
     * When there are multiple HTML Form file fields, all of the same 
     * name, (such as from a multi-select) this will return a list of
     * FileParams objects.
     */
    public ArrayList<FileParam> mf(String name) {

		if (fileParameters != null) {
			// Returns the stored list itself, or null when no file came under that name.
			return fileParameters.get(name);
		}
    	return null;
    }

    /**
     * Keys to the file map name-value pairs.  These are names provided by
     * html form file fields, passed as name-value in the input stream.  
     */
    public ArrayList<String> fNames() {

    	// Never returns null. The order follows HashMap iteration, not request order.
    	ArrayList<String> fileNames = new ArrayList<String>(1);
    	
        if (fileParameters != null) {
        	Set<String> keys = fileParameters.keySet();
        	
        	Iterator<String> iter = keys.iterator();
        	String fileName;
        	while (iter.hasNext()) {
        		fileName = iter.next();
        		fileNames.add(fileName);
        	}
        }
        
        return fileNames;
    }

    /**
     * Keys to the string-variable map name-value pairs.  These are names provided by
     * html form string fields, passed as name-value in the input stream. 
     */
    public ArrayList<String> vNames() {
        
        // Never returns null. The order follows HashMap iteration, not request order.
        ArrayList<String> variableNames = new ArrayList<String>(1);

        if (stringParameters != null) {
        	Set<String> keys = stringParameters.keySet();
        	
        	Iterator<String> iter = keys.iterator();
        	String varName;
        	while (iter.hasNext()) {
        		varName = iter.next();
        		variableNames.add(varName);
        	}
        }
        
        return variableNames;
    }

}
