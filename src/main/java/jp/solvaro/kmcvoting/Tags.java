/*
 * Holds a build identifier constant; the class cannot be instantiated.
 */
package jp.solvaro.kmcvoting;

public class Tags {

    public static final String VERSION = "3240d86";

    private Tags() {}
}
