/*
 * Holds string constants for client configuration: the login record file name and the host, port
 * and path names.
 */
package cn.lorsatix.utils;

/**
 * 文件：客户端配置信息常量
 *
 */
public class Constant {

    // 用户登录日志（保存登录用户名、密码的文本文件）文件路径
    public final static String LOGINFILENAME = "login";

    public final static String HOST = "host";
    public final static String PORT = "port";
    public final static String PATH = "path";


}
