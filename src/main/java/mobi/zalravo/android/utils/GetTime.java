package mobi.zalravo.android.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GetTime {

	/*
	 * A message time given in seconds as text: "HH:mm" for today, else "dd/MM/yyyy HH:mm".
	 * Example: today at 14:05 gives "14:05".
	 */
	public static String getDateData(Long seconds) {
		Date date = new Date(seconds * 1000);
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar now = Calendar.getInstance();
		boolean today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
		String pattern = today ? "HH:mm" : "dd/MM/yyyy HH:mm";
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}
}
