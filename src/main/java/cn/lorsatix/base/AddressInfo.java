/*
 * Holds the current location as shared mutable static strings, empty until some caller assigns
 * them.
 */
package cn.lorsatix.base;

public class AddressInfo {
	public static String my_jingdu = "";//经度
	public static String my_weidu = "";	//纬度
	public static String my_address = "";//地址
}
