package com.torsavel.alysjlib;

import java.math.BigDecimal;

public class AlysjMathUtil {

    public static double getDecimalDown(double value, int scale) {
        // Cuts toward zero at the given scale: 0.12349 at scale 4 gives 0.1234 and -0.12349 gives
        // -0.1234. BigDecimal.valueOf uses the double's shortest decimal text, so 0.29 at scale 2
        // stays 0.29 instead of the 0.28 that the exact binary value would give.
        BigDecimal bigDecimal = BigDecimal.valueOf(value);
        bigDecimal = bigDecimal.setScale(scale, BigDecimal.ROUND_DOWN);
        return bigDecimal.doubleValue();
    }
}
