/*
 * Operations for managing named mailing lists: listing, creating and removing lists, and listing,
 * adding and removing the members of a list.
 */
package org.lanvolor.listserv;

public interface MailingListAdaptor 
{

  public String[]  getListsNames();

  public void      removeList(String listName);
  public void      addList   (String listName);

  public String[]  getListMembers(String listName);

  public void   removeListMember(String listName,String member);
  public void   addListMember   (String listName,String member);
}
