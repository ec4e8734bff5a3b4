package org.lanvolor.listserv;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

public class MailmanAdaptor implements MailingListAdaptor 
{

	/**
	 * Directory of the Mailman command-line tools. The tool name is appended to it.
	 */
	final String mailmanBin = "/usr/lib64/mailman/bin/";
	
	// runs the command, copies its standard output into result and returns its exit code (-1 on failure)
	int runCommand(String command[], Writer result)
	{
		int retVal = -1;
		
		try 
		{          
			Process p = Runtime.getRuntime().exec(command);
			InputStream is = p.getInputStream();
	    InputStreamReader isr = new InputStreamReader(is);
	    BufferedReader input = new BufferedReader(isr);
	    String line;
	    while ((line = input.readLine()) != null) 
	    {
	    	// Lines are written without separators, so the output arrives as one run of text.
	    	result.write(line);
	    }
	    // The whole output is read before waiting, so the process cannot block on a full output
	    // pipe.
	    retVal = p.waitFor();        
		}
		catch(Exception e){e.printStackTrace();}
		
		return retVal;
	}
	
	@Override
	public String[] getListsNames() {
		String util = mailmanBin + "list_lists";
		
		StringWriter resp = new StringWriter();
		runCommand(new String[]{util,"-sbn","yo"},resp);
		
		
		return null;
	}

	@Override
	public void removeList(String listName) {

	}

	@Override
	public void addList(String listName) {

	}

	@Override
	public String[] getListMembers(String listName) {
		return null;
	}

	@Override
	public void removeListMember(String listName, String memberName) {

	}

	@Override
	public void addListMember(String listName, String memberName) {

	}

}
