/*
 * Defines six distinct integer state codes, 0 through 5, as public static constants; the class
 * holds no logic of its own.
 */
package fenronor.pd.common;

public class
IAlgorithmConst {

    public static final int
    INITIAL_STATE = 0;

    public static final int
    DRIVING_STATE = 1;

    public static final int
    MAYBE_PARKED_STATE = 2;

    public static final int
    PARKED_STATE = 3;

    public static final int
    FAR_FROM_CAR_STATE = 4;

    public static final int
    NEAR_CAR_STATE = 5;


}
