package org.lanvolor.listserv;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.lanvolor.utils.Utils;

public class MailmanAdaptor implements MailingListAdaptor 
{

	/**
	 * Directory of the Mailman command-line tools. The tool name is appended to it.
	 */
	final String mailmanBin = Optional.ofNullable(Utils.getSysConfig().getProperty("MAILMAN_BIN")).orElse("/usr/lib64/mailman/bin/");
	
	// runs the command, copies its standard output into result and returns its exit code (-1 on failure)
	int runCommand(String command[], Writer result)
	{
		int retVal = -1;
		
		try 
		{          
			Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			p.getOutputStream().close();
			InputStream is = p.getInputStream();
	    InputStreamReader isr = new InputStreamReader(is);
	    BufferedReader input = new BufferedReader(isr);
	    String line;
	    while ((line = input.readLine()) != null) 
	    {
	    	// Each line keeps its line break, so the output can be split into lines again.
	    	result.write(line + "\n");
	    }
	    input.close();
	    // The whole output is read before waiting, so the process cannot block on a full output
	    // pipe.
	    retVal = p.waitFor();        
		}
		catch(Exception e){e.printStackTrace();}
		
		return retVal;
	}
	
	// runs the command and returns the lines of its standard output
	String[] runCommandLines(String command[])
	{
		StringWriter resp = new StringWriter();
		runCommand(command,resp);
		return resp.toString().lines().toArray(String[]::new);
	}
	
	@Override
	public String[] getListsNames() {
		return runCommandLines(new String[]{mailmanBin + "list_lists","-b"});
	}

	@Override
	public void removeList(String listName) {
		runCommand(new String[]{mailmanBin + "rmlist",listName},new StringWriter());
	}

	@Override
	public void addList(String listName) {
		runCommand(new String[]{mailmanBin + "newlist","-q",listName,
				Utils.getSysConfig().getProperty("MAILMAN_ADMIN_ADDRESS"),
				Utils.getSysConfig().getProperty("MAILMAN_ADMIN_PASSWORD")},new StringWriter());
	}

	@Override
	public String[] getListMembers(String listName) {
		return runCommandLines(new String[]{mailmanBin + "list_members",listName});
	}

	@Override
	public void removeListMember(String listName, String memberName) {
		runCommand(new String[]{mailmanBin + "remove_members",listName,memberName},new StringWriter());
	}

	@Override
	public void addListMember(String listName, String memberName) {
		// add_members reads the addresses from a file, one a line
		try
		{
			Path members = Files.createTempFile("members", ".txt");
			Files.writeString(members, memberName + "\n");
			runCommand(new String[]{mailmanBin + "add_members","-r",members.toString(),listName},new StringWriter());
			Files.delete(members);
		}
		catch(Exception e){e.printStackTrace();}
	}

}
