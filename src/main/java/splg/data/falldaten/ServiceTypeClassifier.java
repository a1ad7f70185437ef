package splg.data.falldaten;

/**
 * Reduces four behandlungsart values to one service type by priority. Any "3" gives "RV".
 * Otherwise, any non-empty value other than "9" gives "WE". Otherwise the result is "" when all
 * four are null or empty, and "UN" when at least one is "9". Argument order never changes the
 * result.
 */
public class ServiceTypeClassifier {
    public static String classifyServiceType(
            final String behandlungensart1,
            final String behandlungensart2,
            final String behandlungensart3,
            final String behandlungensart4
    ){
        if( behandlungensart1!=null && behandlungensart1.equals("3") ) return "RV";
        if( behandlungensart2!=null && behandlungensart2.equals("3") ) return "RV";
        if( behandlungensart3!=null && behandlungensart3.equals("3") ) return "RV";
        if( behandlungensart4!=null && behandlungensart4.equals("3") ) return "RV";
        
        // For example, ("9","1",null,null) skips the first value and returns "WE" from the second.
        if( behandlungensart1!=null && ! behandlungensart1.isEmpty()
        &&  ! behandlungensart1.equals("9") ) return "WE";
        if( behandlungensart2!=null && ! behandlungensart2.isEmpty()
        &&  ! behandlungensart2.equals("9") ) return "WE";
        if( behandlungensart3!=null && ! behandlungensart3.isEmpty()
        &&  ! behandlungensart3.equals("9") ) return "WE";
        if( behandlungensart4!=null && ! behandlungensart4.isEmpty()
        &&  ! behandlungensart4.equals("9") ) return "WE";
        
        // Every value reaching this point is null, empty or "9", so the "UN" below means at least
        // one "9" was given.
        if(( behandlungensart1==null || behandlungensart1.isEmpty() )
        && ( behandlungensart2==null || behandlungensart2.isEmpty() )
        && ( behandlungensart3==null || behandlungensart3.isEmpty() )
        && ( behandlungensart4==null || behandlungensart4.isEmpty() ) ) 
            return "";
        
        return "UN";
    }
}
