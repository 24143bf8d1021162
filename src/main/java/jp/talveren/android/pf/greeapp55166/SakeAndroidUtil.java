/*
 * Compares dotted numeric version strings and tests the outcome against a comparison operator
 * given as text, such as ">", "ge" or "!=".
 */
package jp.talveren.android.pf.greeapp55166;

/**
 * This class describes conveniently whole app.
 *
 */
public class SakeAndroidUtil {

    /**
     * 比較文字列と比較対象を比較
     *
     * @param strVersion1 比較文字列
     * @param strVersion2 比較対象
     * @param strSymbol 比較記号
     * @return 条件通りなら true
     */
    public static boolean compareVersion(String strVersion1, String strVersion2, String strSymbol) {
        // Stays false for unknown symbols and whenever the versions cannot be compared (-2). Even
        // "!=" is false for "1.0" against "1.0.0".
        boolean boolRet = false;

        int intRet = compareVersion(strVersion1, strVersion2);
        if(intRet == -1) {
            if(strSymbol.equals("<")
                    || strSymbol.equals("<=")
                    || strSymbol.equals("!=")
                    || strSymbol.equals("<>")
                    || strSymbol.equals("lt")
                    || strSymbol.equals("le")
                    || strSymbol.equals("ne")) {
                boolRet = true;
            }
        } else if(intRet == 0) {
            if(strSymbol.equals("<=")
                    || strSymbol.equals(">=")
                    || strSymbol.equals("=")
                    || strSymbol.equals("==")
                    || strSymbol.equals("le")
                    || strSymbol.equals("ge")
                    || strSymbol.equals("eq")) {
                boolRet = true;
            }
        } else if(intRet == 1) {
            if(strSymbol.equals(">")
                    || strSymbol.equals(">=")
                    || strSymbol.equals("!=")
                    || strSymbol.equals("<>")
                    || strSymbol.equals("gt")
                    || strSymbol.equals("ge")
                    || strSymbol.equals("ne")) {
                boolRet = true;
            }
        }

        return boolRet;
    }

    /**
     * バージョン文字列を2つ比較します
     *
     * @param strVersion1
     * @param strVersion2
     * @return  -1:strVersion1<strVersion2 0:strVersion1==strVersion2 1:strVersion1>strVersion2 -2:比較不可
     */
    public static int compareVersion(String strVersion1, String strVersion2) {
        int intRet = -2;

        // Segments are compared as integers from the left and the first difference decides, so
        // "1.10" is greater than "1.9" because 10 > 9.
        String[] str1Ary = strVersion1.split("\\.");
        String[] str2Ary = strVersion2.split("\\.");
        // Versions with different segment counts are never compared, so the result stays -2.
        if (str1Ary.length == str2Ary.length) {
            try {
                for (int i = 0; i < str1Ary.length; i++) {
                    int val1 = Integer.parseInt(str1Ary[i]);
                    int val2 = Integer.parseInt(str2Ary[i]);
                    if (val1 < val2) {
                        intRet = -1;
                        return intRet;
                    } else if (val1 > val2) {
                        intRet = 1;
                        return intRet;
                    }
                }
                intRet = 0;
            } catch (NumberFormatException ne) {
                // A non-numeric segment, such as in "1.a", leaves the result at -2.
                ;
            }
        }

        return intRet;
    }
}
