package splg.data.falldaten;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DayDifferenceCalc {

	/**
	 * Returns text: "0" when minutes are positive or a date fails to parse, "1" for the same day,
	 * otherwise the difference of the two day numbers.
	 */
	static public String dayDifference(
		String behandlungsminuten	,
		String beginnDatum			,
		String endeDatum
 	){
		// if there are treatment minutes
		// the day difference is zero
		int bMinuten = 0;
		// Missing or non-numeric minutes count as zero.
		try{ bMinuten = Integer.parseInt( behandlungsminuten ); } catch( Exception e ){ }
		if( bMinuten > 0 ) return "0";

		// date difference in whole days since the epoch
		try{
			// Integer division truncates to whole days, so any time within a day gives the same
			// number.
			long bDate = parseDate(beginnDatum).getTime()/86400/1000;
			long eDate = parseDate(endeDatum).getTime()/86400/1000;

			// same days count as one usage day
			if( bDate == eDate ) return "1";
			// else 
			return Long.toString( bDate - eDate );
		}catch( ParseException e ){}

		// parse error => zero day difference
		return "0";
	}
	
	// a datetime is cut down to its date part
	static private Date parseDate( String datetime ) throws ParseException{
		// Only the yyyyMMdd prefix is parsed, so a trailing time part is ignored.
		if( datetime.length() > 8 )
			datetime = datetime.substring( 0, 8 );
		
		java.text.DateFormat df = new SimpleDateFormat("yyyyMMdd");
		return df.parse( datetime );
	}
}
