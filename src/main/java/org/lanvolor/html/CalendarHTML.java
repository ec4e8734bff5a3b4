package org.lanvolor.html;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 
 * Provides methods to make a display HTML monthly calendar on the fly.
 */

public class CalendarHTML {

	private Date          curDate			= null;
	private boolean       week;  
	private boolean       month;
	
	public CalendarHTML()
	{
		this(new Date());		
	}
	
	public CalendarHTML(Date curDate)
	{
		init(curDate,false,false);
	}	
	
	private void init(Date curDate, boolean week, boolean month)
	{
		// A null date falls back to the current time.
		this.curDate = (curDate==null?new Date():curDate);
		this.week    = week;
		this.month   = month;		
	}

	
	/**
	 * This function returns an event id for the given year/month/day
	 * 
	 * @param year
	 * @param month
	 * @param day
	 * @return
	 */
	public String getEventID(int year,int month,int day)
	{
		// This is a sum, not a concatenation. For example, year 2024, zero-based month 3 and day
		// 15 give 2024+300+15 = 2339. Since this never returns null, every day cell is drawn
		// through getActiveDayHTML.
		return String.valueOf(year+(month*100)+day);
	}

	/**
	 * This function returns the HTML for displaying an active day on
	 * the mini calendar
	 * 
	 * @param body
	 * @param baseURL
	 * @param eventID
	 * @return
	 */
	public String getActiveDayHTML(String body, String baseURL, String eventID)
	{
		StringBuffer buf = new StringBuffer();
		// The link points at the eventID anchor on baseURL.
		buf.append("<ul><li><a href=\"");
		buf.append(baseURL);
		buf.append("#");
		buf.append(eventID);
		buf.append("\">");
		buf.append(body);
		buf.append("</a></li></ul>");
		return buf.toString();
	}
	
	/**
	 * This function returns the HTML for displaying the month and year on
	 * the mini calendar
	 * 
	 * @param curMonth
	 * @param baseURL
	 * @return
	 */
	public String getHeaderHTML(Date curMonth,String baseURL)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("<center><h2>");
		// The month name comes from the default locale.
		buf.append((new SimpleDateFormat("MMMM yyyy")).format(curMonth));
		buf.append("</h2></center>");
		return buf.toString();
	}

	/**
	 * This function returns the HTML for displaying day names on
	 * the mini calendar
	 * 
	 * @param curMonth
	 * @param baseURL
	 * @return
	 */
	public String getDayRowHTML(Date curMonth,String baseURL)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("<tr class=\"caldays\"><td>S</td><td>M</td><td>T</td><td>W</td><td>T</td><td>F</td><td>S</td></tr>");
		return buf.toString();
	}
	
	/**
	 * This method returns a mini month calendar as HTML.
	 * <br><br>
	 * To make your day hot, a logic must be defined into <code>getEventID();</code>
	 * or any other function built specifically for it. The function <code>getEventID()</code>
	 * returns a non null value if the day calendar will be displaying should behave as a hot day.
	 * 
	 * @param baseURL
	 * @return
	 */
	public String getMiniMonth(String baseURL)
	{	
		String showID;
		boolean cursel;
		boolean otherMonth;
		boolean prevDays;
		boolean now;
		Calendar cal       = GregorianCalendar.getInstance();
		Calendar today     = GregorianCalendar.getInstance();
		Calendar weekStart;
		Calendar weekEnd;
		int now_monthday;
		int now_month;
		int cursel_monthday;
		int cursel_month;
		Date saveDate;
		
		cal.setTime(this.curDate);
		today.setTime(new Date());
		
		//set up important cal dates
		weekStart = (Calendar)cal.clone();
		// Steps back to the Sunday of curDate's week, where DAY_OF_WEEK 1 is Sunday. The lenient
		// calendar rolls a zero or negative day into the previous month. For example, Wednesday
		// the 3rd (day of week 4) becomes day 0, the last day of the previous month.
		weekStart.set(Calendar.DAY_OF_MONTH,weekStart.get(Calendar.DAY_OF_MONTH)-(weekStart.get(Calendar.DAY_OF_WEEK)-1));
		weekStart.set(Calendar.HOUR_OF_DAY,0);
		weekStart.set(Calendar.MINUTE,0);
		weekStart.set(Calendar.SECOND,0);
		
		weekEnd = (Calendar)weekStart.clone();
		// Seven days after weekStart, at 23:59:59.
		weekEnd.set(Calendar.DAY_OF_MONTH,weekEnd.get(Calendar.DAY_OF_MONTH)+7);
		weekEnd.set(Calendar.HOUR_OF_DAY,23);
		weekEnd.set(Calendar.MINUTE,59);
		weekEnd.set(Calendar.SECOND,59);

		saveDate = curDate;
		
		StringBuffer buf = new StringBuffer();
		buf.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
		buf.append("<tr class=\"caltop\" valign=\"middle\">");
		buf.append("<td colspan=\"1\">");
		buf.append(getHeaderHTML(cal.getTime(),baseURL));
		buf.append("</td></tr>");
		buf.append("<tr><td colspan=\"5\">");
		buf.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"1\" border=\"0\"><tbody>");
		buf.append(getDayRowHTML(cal.getTime(),baseURL));
		//setup dates for current day
		cal.setTime(new Date());
		now_monthday =  cal.get(Calendar.DAY_OF_MONTH);
		now_month    =  cal.get(Calendar.MONTH);		
		//setup dates for selected day
		cal.setTime(this.curDate);
		cursel_monthday =  cal.get(Calendar.DAY_OF_MONTH);
		cursel_month    =  cal.get(Calendar.MONTH);
		//set date to sunday of month
		cal.set(Calendar.DAY_OF_MONTH,1);
		// Moves to the Sunday on or before the 1st. If the 1st is a Thursday (5), 2-5 = -3 rolls
		// back into the previous month. If the 1st is a Sunday (1), the day stays 1.
		cal.set(Calendar.DAY_OF_MONTH,2-cal.get(Calendar.DAY_OF_WEEK));
		// At most six rows are drawn. After the fifth row, cal holds the first day of the next
		// row. If that day of month is below 20, the row already lies in the following month, so
		// the loop stops.
		for(int i=0;i<6;i++)
		{
			buf.append("<tr class=\"cal\">");
			for(int j = 0;j<7;j++)
			{
				showID = getEventID(cal.get(Calendar.YEAR),
						                cal.get(Calendar.MONTH),
						                cal.get(Calendar.DAY_OF_MONTH));
				cursel = (showID != null);
				// Cells outside the selected month get the "caloth" class.
				otherMonth = (cal.get(Calendar.MONTH)!=cursel_month);
				now    = (cal.get(Calendar.DAY_OF_MONTH)==now_monthday &&
						     cal.get(Calendar.MONTH)==now_month);
				prevDays = false;
				
				if(j==7 && cal.before(weekEnd) && cal.after(weekStart) && this.week)
				{
					cursel = true;
				}
				buf.append("<td class=\"cal");
				buf.append(otherMonth && prevDays?"othpre":otherMonth?"oth":prevDays?"pre":"");
				buf.append("\">");
					
				if(i>0 && j==7)
				{
					saveDate = cal.getTime();
					cal.set(Calendar.DAY_OF_MONTH,cal.get(Calendar.DAY_OF_MONTH)-(cal.get(Calendar.DAY_OF_WEEK)-1));
				}
				
				if(i>0 && j==7)
				{
					cal.setTime(saveDate);
				}

				if(cursel)
					buf.append(getActiveDayHTML(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)),
															 baseURL,
															 showID));
				else
					buf.append(cal.get(Calendar.DAY_OF_MONTH));
				buf.append("</td>");
				// Stepping past the month's end rolls into the next month.
				cal.set(Calendar.DAY_OF_MONTH,cal.get(Calendar.DAY_OF_MONTH)+1);
			}
			buf.append("</tr>");
			
			//don't render more weeks then needed
			if(i==4 && cal.get(Calendar.DAY_OF_MONTH)<20)
				break;
		}
		buf.append("</tbody></table></td></tr>");
		buf.append("</table>");
		return buf.toString();	
	}
	
	
	public static void main(String argv[])
	{
		CalendarHTML self = new CalendarHTML(new Date());
		String baseURL = "";
		String content  = self.getMiniMonth(baseURL);
	}
	
}
