package com.rallevex.mymedical;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

public final class MeasurementFormatter {

    /**
     * Returns an age label from two epoch-millisecond times: weeks under 12 weeks, months under 2
     * years, years with a quarter fraction under 5 years, and whole years beyond that. A birth
     * time after the current time gives a plain formatted 0 with no age prefix.
     */
    public static String formatAge(long currentDateTime, long dobDateTime) {
        String result;
        long ageDelta = currentDateTime - dobDateTime;
        if (ageDelta < 0) {
            result = NumberFormat.getIntegerInstance().format(0);
            return result;
        }
        boolean useAgePrefix = true;

        // UTC keeps the year, month and day fields independent of the device time zone.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();

        // get DOB year, month and day values
        cal.setTimeInMillis(dobDateTime);
        final int yearDob = cal.get(Calendar.YEAR);
        final int monthDob = cal.get(Calendar.MONTH);
        final int dayDob = cal.get(Calendar.DAY_OF_MONTH);
        final int dayOfYearDob = cal.get(Calendar.DAY_OF_YEAR);

        // now get current year, month and day values
        cal.clear();
        // From here on cal stays on the current date, so getActualMaximum below measures the
        // length of the current year.
        cal.setTimeInMillis(currentDateTime);
        final int yearNow = cal.get(Calendar.YEAR);
        final int monthNow = cal.get(Calendar.MONTH);
        final int dayOfYearNow = cal.get(Calendar.DAY_OF_YEAR);
        final int dayNow = cal.get(Calendar.DAY_OF_MONTH);

        // determine year offset
        int yearValue = yearNow - yearDob;
        // adjust to determine if birthday within current year has occurred
        if (monthNow < monthDob
                || (monthNow == monthDob && dayNow < dayDob)) {
            // the birthday has not yet occurred in the current year
            yearValue--;
        }
        // prevent negative year value
        yearValue = Math.max(yearValue, 0);

        // Whole years, used as they are only when no branch below replaces them.
        result = NumberFormat.getIntegerInstance().format(yearValue);

        // now determine if factions of years are required to be
        // displayed. Check if weeks rather than months or years
        // (12 weeks, 2 years and 5 years of 365 days in milliseconds)
        if (ageDelta < 7257600000L) {
            // calculate the number of weeks by calculating the
            // number of ordinal days then divide by 7
            int daysOfYear = cal.getActualMaximum(Calendar.DAY_OF_YEAR)
                    - cal.getActualMinimum(Calendar.DAY_OF_YEAR) + 1;
            // Example: born on day 354 of the previous year, today is day 10 of a 365-day year, so
            // 365 + 10 - 354 = 21 days, shown as 3 weeks.
            int ordinalDays = (daysOfYear * (yearNow - yearDob))
                    + (dayOfYearNow - dayOfYearDob);
            // Under 7 days the result stays as 0 years with the age prefix.
            if (ordinalDays >= 14) {
                int numberOfWeeks = (int) (ordinalDays / 7.0f);
                result = String.format(ResourceUtils.getString(R.string.x_weeks), numberOfWeeks);
                useAgePrefix = false;
            } else if (ordinalDays >= 7) {
                result = ResourceUtils.getString(R.string.one_week);
                useAgePrefix = false;
            } else {
                // do nothing, result remains as years
            }
        } else if (ageDelta < 63072000000L) {
            // calculate the number of months since = the number of
            // actual months in the year * years passed + months passed
            int monthsPerYear = cal.getMaximum(Calendar.MONTH)
                    - cal.getMinimum(Calendar.MONTH) + 1;
            // This counts month changes and ignores the day, e.g. born November (10), now February
            // (1) two years later gives 12 * 2 + 1 - 10 = 15.
            int numberOfMonths = (monthsPerYear * (yearNow - yearDob))
                    + (monthNow - monthDob);
            result = String.format(ResourceUtils.getString(R.string.x_months), numberOfMonths);
            useAgePrefix = false;
        } else if (ageDelta < 157680000000L) {
            // Calculate the number of months since. If it is more than 7,
            // show 3/4, more than 4, show 1/2, more than 1,
            // show 1/4
            int numberOfMonths = (monthNow - monthDob);
            // Wraps to months since the last birthday month, e.g. born October, now March gives 2
            // - 9 + 12 = 5, which shows one half.
            if (numberOfMonths < 0) {
                // the current month is before the month of birth
                numberOfMonths += cal.getMaximum(Calendar.MONTH)
                        - cal.getMinimum(Calendar.MONTH) + 1;
            }
            // The fraction text is appended to the year count before the age prefix is applied.
            if (numberOfMonths > 7) {
                result += ResourceUtils.getString(R.string.frac_3_4);
            } else if (numberOfMonths > 4) {
                result += ResourceUtils.getString(R.string.frac_1_2);
            } else if (numberOfMonths > 1) {
                result += ResourceUtils.getString(R.string.frac_1_4);
            }
        }

        // Only the years form gets the age prefix; the week and month strings are used as they
        // are.
        if (useAgePrefix) {
            result = String.format(ResourceUtils.getString(R.string.age_x),
                    result);
        }
        return result;
    }

    /**
     * Guesses the units of free-text height and weight and returns a BMI with at most one decimal
     * place, or null when either value is missing or no candidate falls in 8 to 65.
     */
    public static String computeBmi(String heightText, String weightText) {
        float heightFt = 0.0f;
        String[] heightNums = splitNumbers(heightText);
        float[] heightVals = parseNumbers(heightNums);
        if (heightVals != null) {
            // The unit text is everything after the first number, so it also holds the separator
            // and any second number.
            String heightUnits = (heightText).substring(
                    heightNums[0].length()).trim();
            if (heightUnits.startsWith(ResourceUtils.getString(R.string.inches_abbrev))) {
                // the units are inches
                heightFt = heightVals[0] / 12;
            } else if (heightVals.length == 1) {
                // we assume the units are feet
                heightFt = heightVals[0];
            } else {
                // we assume only format feet followed by inches
                heightFt = heightVals[0] + (heightVals[1] / 12);
            }
        }

        float weightLb = 0.0f;
        String[] weightNums = splitNumbers(weightText);
        float[] weightVals = parseNumbers(weightNums);
        if (weightVals != null) {
            String weightUnits = (weightText).substring(
                    weightNums[0].length()).trim();
            // Ounces are checked first, and a single value is taken as pounds before stones are
            // considered.
            if (weightUnits.startsWith(ResourceUtils.getString(R.string.ounces)) || weightUnits.startsWith(ResourceUtils.getString(R.string.ounces_abbrev))) {
                // the units are ounces
                weightLb = weightVals[0] / 16;
            } else if (weightVals.length == 1) {
                // we assume the units are pounds
                weightLb = weightVals[0];
            } else if (weightUnits.startsWith(ResourceUtils.getString(R.string.stones_abbrev))) {
                // if we have stones and pounds, convert stones to pounds
                weightLb = (weightVals[0] * 14) + weightVals[1];
            } else {
                // we assume only format pounds followed by ounces
                weightLb = weightVals[0] + (weightVals[1] / 16);
            }
        }

        float bmi = 0.0f;
        if (heightFt > 0 && weightLb > 0) {
            // candidate BMI formulas for the possible unit combinations
            float bmiUk = 4.88f * weightLb / (heightFt * heightFt);
            float bmiImp = 703.0f * weightLb / (heightFt * heightFt);
            float bmiMet = weightLb / (heightFt * heightFt);
            // Example: height 175 and weight 70 read as single values give 1.6 imperial, near 0
            // for the UK and plain forms, and 22.86 here, so "22.9" is returned.
            float bmiCm = weightLb / (heightFt / 100.0f * (heightFt / 100.0f));
            // Strictly between 3 and 10, the plain ratio is replaced by the feet and pounds
            // result.
            if (heightFt > 3.0f && heightFt < 10.0f) {
                bmiMet = bmiUk;
            }

            bmi = bmiUk;
            if (Math.abs(Float.MAX_VALUE) < Math.abs(bmi - 21.7f)) {
                bmi = Float.MAX_VALUE;
            }
            // the formula whose result is closest to 21.7 is used
            if (!(Math.abs(bmi - 21.7f) < Math.abs(bmiImp - 21.7f))) {
                bmi = bmiImp;
            }
            if (!(Math.abs(bmi - 21.7f) < Math.abs(bmiMet - 21.7f))) {
                bmi = bmiMet;
            }
            if (!(Math.abs(bmi - 21.7f) < Math.abs(bmiCm - 21.7f))) {
                bmi = bmiCm;
            }
            // The negated comparisons also reject NaN, which becomes 0 and yields null.
            if (!(bmi >= 8) || !(bmi <= 65))
                bmi = 0.0f;
        }

        String result = null;
        if (bmi > 0) {
            result = formatNumber(bmi, 1);
        }
        return result;
    }

    /**
     * Splits the string into substrings separated by quotes, whitespace
     * and letters.
     *
     * @param numbers the string to be split
     * @return the array of substrings, or null if the string is null.
     */
    private static String[] splitNumbers(String numbers) {
        // Separators are quote marks, whitespace and ASCII letters; String.split drops trailing
        // empty pieces.
        return numbers == null ? null : numbers.split("['\"\\sa-zA-Z]+");
    }

    /**
     * Returns the numeric value of the first string and of the next
     * parseable string of the array.
     *
     * @param numbers the strings to be parsed
     * @return the array of one or two numeric values, or null if the first
     * string is not a number.
     */
    private static float[] parseNumbers(String[] numbers) {
        float[] result = null;
        if (numbers != null && numbers.length != 0) {
            Float units = MeasurementFormatter.parseFloat(numbers[0]);
            if (units != null) {
                // check if the primary value entered was a valid number
                Float fractions = null;
                // Unparseable pieces are skipped; only the first number and the next parseable one
                // are kept, and anything after that is ignored.
                for (int i = 1; fractions == null && i < numbers.length; i++) {
                    fractions = MeasurementFormatter.parseFloat(numbers[i]);
                }
                if (fractions == null) {
                    // no valid fractional component has been discovered
                    result = new float[]{units.floatValue()};
                } else {
                    // found valid values
                    result = new float[]{units.floatValue(),
                            fractions.floatValue()};
                }
            }
        }
        return result;
    }

    /**
     * Convert float to string with required maximum number of decimal places.
     *
     * @param value the value to format
     * @param fractionPlaces the maximum number of fraction digits
     * @return the string
     */
    public static String formatNumber(float value, int fractionPlaces) {
        // Grouping and the decimal mark follow the default locale; at least one integer digit
        // keeps the leading zero, as in "0.5".
        NumberFormat decimalFormat = NumberFormat.getInstance();
        decimalFormat.setMinimumIntegerDigits(1);
        decimalFormat.setMaximumFractionDigits(fractionPlaces);
        return (decimalFormat.format(value));
    }

    public static Float parseFloat(String measurement) {
        Float result = null;
        if (measurement != null) {
            NumberFormat format = NumberFormat.getInstance();
            try {
                // NumberFormat parses a leading number and ignores trailing text, so "5.5kg" gives
                // 5.5; the decimal mark follows the default locale.
                Number parsed = format.parse(measurement.trim());
                result = parsed.floatValue();
            } catch (ParseException e) {
                // not a number, the result stays null
                result = null;
            }
        }
        return result;
    }
}
