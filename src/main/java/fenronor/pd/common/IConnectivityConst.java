/*
 * Declares three distinct integer message codes, 1 through 3, as interface constants.
 */
package fenronor.pd.common;

public interface IConnectivityConst {
    public static final int MSG_REGISTER_CLIENT = 1;

    public static final int MSG_UNREGISTER_CLIENT = 2;
    

    public static final int MSG_SET_VALUE = 3;

}
