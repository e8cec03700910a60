/* Stand-in for the framework's working-day calendar: Monday to Friday are working days (no holiday table). */
package com.norvevo.workday;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class WorkdayUtils {
	private static final WorkdayUtils INSTANCE = new WorkdayUtils();

	public static WorkdayUtils getInstance() {
		return INSTANCE;
	}

	/** The date days working days after date ("yyyy-MM-dd"; negative = before), as "yyyyMMdd". */
	public String afterWorkday(String date, int days) {
		LocalDate d = LocalDate.parse(date.trim());
		int step = days < 0 ? -1 : 1;
		for (int left = Math.abs(days); left > 0; ) {
			d = d.plusDays(step);
			if (d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY) {
				left--;
			}
		}
		return d.format(DateTimeFormatter.BASIC_ISO_DATE);
	}
}
