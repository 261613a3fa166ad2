/*
 * Formats byte counts and rounds numbers. getFileSize picks the largest unit the value reaches,
 * from 1024 up to 1024³, and rounds to three significant figures. getDecimal rounds to a fixed
 * number of places with half-up rounding, and getPrice always shows two decimals.
 */
package com.r.photoeditora.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class MathUtil {

    public static String getFileSize(long number){
        if(number>=1024*1024*1024) {
            return getSignificantFigures(number /1024.0/1024.0/1024.0,3)+"GB";
        } else if (number>=1024*1024) {
            return getSignificantFigures(number /1024.0/1024.0,3)+"MB";
        } else if (number>=1024) {
            return getSignificantFigures(number/1024.0,3)+"KB";
        }
        return getSignificantFigures(number, 3)+"B";
    }

    /**
     * Scales by 10^(n − ceil(log10|x|)), rounds, then scales back. For 1536/1024.0 = 1.5 with n =
     * 3, ceil(0.176) = 1 gives a factor of 100; round(150)/100 = 1.5, so the result is "1.5KB".
     */
    public static double getSignificantFigures(double number, int n) {
        if (number == 0) {
            return 0.0D;
        } else {
            double d = number < 0.0D ? -number : number;
            double result = Math.pow(10.0D, n - (int) Math.ceil(Math.log10(d)));
            return Math.round(number * result) / result;
        }
    }

    public static double getDecimal(double value, int scale) {
        // new BigDecimal(double) keeps the exact binary value, so 2.675 at scale 2 becomes 2.67,
        // because that binary value lies just below 2.675.
        BigDecimal bigDecimal = new BigDecimal(value);
        bigDecimal = bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.doubleValue();
    }

    public static float getDecimal(float value, int scale) {
        BigDecimal bigDecimal = new BigDecimal(value);
        bigDecimal = bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.floatValue();
    }


    public static String getPrice(float value) {
        DecimalFormat mDecimalFormat = new DecimalFormat("0.00");
        return mDecimalFormat.format(value);
    }

}
