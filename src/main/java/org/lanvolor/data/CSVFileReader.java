/*
 * Reads a delimited text file line by line, splitting each line into string fields on one
 * delimiter character and optionally URL-decoding each field as UTF-8. begin reopens the file and
 * parses the first line, and next parses the following one. Both replace the field vector that
 * getField, fieldCount and getFields read, so the fields always reflect only the last line read.
 */
package org.lanvolor.data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.util.Vector;

public class CSVFileReader
{
	private char			delim			= ',';
	private boolean	urlDecodeFields		= false;
	private File     file             = null;
	private FileReader     fin       = null;
	private BufferedReader reader    = null;
	private Vector<String>  fields = new Vector<String>();
	
	public CSVFileReader(File file)
	{
		try{
			this.file    = file;
			this.fin     = new FileReader(file);
			this.reader  = new BufferedReader(fin);
		}
		catch(Exception e){e.printStackTrace();}
	}
	
	public CSVFileReader(File file, char delim)
	{
		this(file);
		this.delim = delim;
	}
	
	public CSVFileReader(File file, char delim, boolean urlDecodeFields)
	{
		this(file,delim);
		this.urlDecodeFields = urlDecodeFields;
	}
	
	public boolean begin()
	{
		try{
			// Closing the old reader lets begin restart from the top of the file, even after
			// earlier reads.
			if (this.reader != null) this.reader.close();
			this.fin     = new FileReader(file);
			this.reader  = new BufferedReader(fin);
		}
		catch(Exception e){e.printStackTrace();}		
		return next();
	}
	
	public boolean next()
	{
		try {
			
			String line = reader.readLine();
			if(line == null) return false;
			
			parseFields(line);
			return true;			
		}
		catch(Exception e){e.printStackTrace();}
		return false;
	}
	
	/**
	 * Splits on every delimiter with no quote handling and keeps empty fields: "a,,b" gives a, an
	 * empty field and b, and "a," gives a and an empty last field, because the final pass takes
	 * substring(2,2).
	 */
	public void parseFields(String line)
	{
		int start = 0;
		int delimIndex = 0;
		fields = new Vector<String>();
		do{try{
			delimIndex = line.indexOf(delim,start);
			String val = line.substring(start,(delimIndex>-1?delimIndex:line.length()));
			if(urlDecodeFields) try{val=URLDecoder.decode(val,"UTF-8");}catch(Exception e){e.printStackTrace();}
			fields.add(val);
			start = delimIndex+1;
		}
		catch(Exception e){e.printStackTrace();}}
		while (delimIndex>-1);	
	}
	
	public String getField(int fieldNumber)
	{
		// Returns null for any index past the last field of the current line.
		return (fieldNumber<fields.size()?fields.get(fieldNumber):null);	
	}
	
	public int fieldCount()
	{
		return fields.size();
	}
	
	public Object[] getFields()
	{
		return fields.toArray();
	}
	
	public static void main(String argv[])
	{
		try{
			CSVFileReader self = new CSVFileReader(new File("/tmp/emp.csv"),'|');
			boolean cont = self.begin();
			while(cont)
			{
				for(int i=0;i<self.fieldCount();i++)
				{
				}
				System.out.println("--------------");				
				cont = self.next();				
			}			
		}
		catch(Exception e){e.printStackTrace();}
		
	}
	
}
