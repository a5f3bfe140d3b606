/*
 * Holds the service endpoints as static strings. The static block swaps in debug hosts only when
 * environment is DEBUG, which the constant fixes at RELEASE; openApiHttpUrl is never swapped.
 */
package mail139.umcsdk.core;

public class UrlConfig {
    private enum Environment {DEBUG, RELEASE}

    // 设置构建环境
    private static final Environment environment = Environment.RELEASE;

    // 设置主机地址
    public static String baseUrl = "https://auth.example/";

    // 设置业务处理地址
    public static String openApiUrl = "https://auth.example/openapi/sdk?";

    public static String openApiHttpUrl = "http://auth.example/openapi/sdk?";

    public static String qrServiceUrl = "http://192.168.9.25:30031/UmcQRService/sdk?";

    // 设置H5页面地址
    public static String wapLoginUrl = "https://auth.example/openapi/oauth/wap/login4app.html?";

    public static String fuseLoginUrl = "https://auth.example/openapi/oauth/wap/login_fuse.html?";

    static {
        if (environment == Environment.DEBUG) {
            baseUrl = "http://203.0.113.10:30030/";
            openApiUrl = "http://203.0.113.10:30030/umcopenapi/sdk?";
            qrServiceUrl = "http://203.0.113.10:30030/UmcQRService/sdk?";
            wapLoginUrl = "http://203.0.113.10:30030/openapi/wap/login4app.html?";
            fuseLoginUrl = "http://203.0.113.10:30030/openapi/wap/login_fuse.html?";
        }
    }

    // 接口地址
    public static final String loginUrl = openApiUrl + "login.do";
}
