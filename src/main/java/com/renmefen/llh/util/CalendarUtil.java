/*
 * Computes neighbouring calendar dates from a year, month and day. getPreviousMonthDay returns the
 * same day one month earlier, clamped to that month's length, as yyyy-MM-dd. getNextDay returns
 * the following day as yyyyMMdd with no separators. Both use isLeapYear for February, and
 * getNextDay uses getLastDayOfMonth to detect a month end.
 */
package com.renmefen.llh.util;

public class CalendarUtil {
	// 闰年
	public static boolean isLeapYear(int year) {
		// Gregorian rule: divisible by 4 but not by 100, or divisible by 400, so a century year is
		// leap only when divisible by 400.
		return ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0);
	}

	public static String getPreviousMonthDay(int currentYear, int currentMonth,
			int currentDay) {
		String result = "";
		// January rolls back to December of the previous year, so the year may change as well as
		// the month.
		if (currentMonth == 1) {
			currentYear--;
			currentMonth = 12;
		} else {
			currentMonth--;
		}
		// 当前月为31号，而前一个月没有31号的情况
		if ((currentDay == 31)
				&& (currentMonth == 4 || currentMonth == 6 || currentMonth == 9 || currentMonth == 11)) {
			// For example, (Y, 5, 31) steps back to month 4 and is clamped to day 30.
			currentDay = 30;
			// 当前月为29，30，31号，而2月没有29，30，31号的情况
		} else if ((currentDay == 29 || currentDay == 30 || currentDay == 31)
				&& (currentMonth == 2)) {
			// For example, (Y, 3, 30) becomes Y-02-29 in a leap year and Y-02-28 otherwise.
			if (isLeapYear(currentYear)) {
				currentDay = 29;
			} else {
				currentDay = 28;
			}
		}

		result += currentYear;

		// Month and day are zero-padded to two digits, but the year is appended as given, without
		// padding.
		if (currentMonth < 10) {
			result += "-" + "0" + currentMonth;
		} else {
			result += "-" + currentMonth;
		}

		if (currentDay < 10) {
			result += "-" + "0" + currentDay;
		} else {
			result += "-" + currentDay;
		}
		return result;

	}

	public static String getNextDay(int currentYear, int currentMonth,
			int currentDay) {

		String result = "";
		// 跨年到下个年1月1号
		if (currentMonth == 12 && currentDay == 31) {
			// For example, (Y, 12, 31) gives (Y+1) followed by 0101.
			result = (currentYear + 1) + "0101";
		}
		// 跨月到下个月1号
		else if (getLastDayOfMonth(currentYear, currentMonth) == currentDay) { // 月份加一个0

			// For example, (Y, 2, 28) in a non-leap year hits this branch and gives Y followed by
			// 0301. The padding on the next line relies on int + String concatenation.
			String strNextMonth = (currentMonth + 1) + "";
			if (strNextMonth.length() == 1) {
				strNextMonth = 0 + strNextMonth;
			}

			result = currentYear + strNextMonth + "01";
		} else {

			String strcurrentMonth = currentMonth + "";
			if (strcurrentMonth.length() == 1) {
				strcurrentMonth = 0 + strcurrentMonth;
			}
			String strNextDay = (currentDay + 1) + "";
			if (strNextDay.length() == 1) {
				strNextDay = 0 + strNextDay;
			}

			// For example, (Y, 5, 9) gives Y followed by 0510.
			result = currentYear + strcurrentMonth + strNextDay;
		}

		return result;
	}

	private static int getLastDayOfMonth(int year, int month) {
		if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8
				|| month == 10 || month == 12) {
			return 31;
		}
		if (month == 4 || month == 6 || month == 9 || month == 11) {
			return 30;
		}
		if (month == 2) {
			if (isLeapYear(year)) {
				return 29;
			} else {
				return 28;
			}
		}
		// Any month outside 1 to 12 gives 0.
		return 0;
	}
}
