/*
 * Signs and forwards gateway calls on behalf of the host app. invokeProxy hands the caller's
 * header map to buildHeaders, which gathers the IMEI, the IMSI, the stored access token, the SDK
 * version from the SDKConfigHelper singleton and three fingerprints of the installed APK. It then
 * takes the MD5 of all of these joined in a fixed order and stores it as x-open-signature. The
 * request goes out as a POST when a body entity is given and as a GET otherwise, and the raw
 * response string is returned unchanged. The handler built in the constructor relays posted
 * results to callback.
 */
package com.zentezo.fusion.proxy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zentezo.fusion.callback.FusionCallBack;
import com.zentezo.fusion.http.HttpClient;
import com.zentezo.fusion.resource.SDKConfigHelper;
import com.zentezo.fusion.utils.Constant;
import com.zentezo.fusion.utils.Utils;
import com.zentezo.fusion.utils.StreamMd5;
import com.zentezo.fusion.utils.DebugLog;
import com.zentezo.fusion.utils.Md5Hex;
import com.zentezo.fusion.utils.SharedPrefs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Function Description:网关代理
 */
public class InvokeProxy {
    /**
     * Read by InvokeProxyHandler.handleMessage without a null check, so it must be assigned before
     * any message reaches the handler.
     */
    FusionCallBack callback;
    private Context context;
    /**
     * Used only by buildHeaders, which reads the IMEI and IMSI through Utils.
     */
    private TelephonyManager telephonyManager;
    private Handler handler;

    public InvokeProxy(Context context) {
        this.context = context;
        this.telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // InvokeProxyHandler relies on the default Handler constructor, so this constructor must
        // run on a thread that has a Looper, and results are delivered on that thread.
        this.handler = new InvokeProxyHandler(this);
    }

    private String md5OfStream(InputStream fis) {
        return StreamMd5.streamToMd5(fis);
    }

    /**
     * Scans the APK for the first META-INF entry ending in .SF and reads it line by line. It
     * returns the line that follows the first line mentioning classes.dex, with the "SHA1-Digest:
     * " prefix removed. For example, "Name: classes.dex" followed by "SHA1-Digest: abc=" gives
     * "abc=". The result is "" when there is no .SF entry, when classes.dex is absent, or on any
     * exception.
     */
    private String getDexSha1(String sFile) {
        String entryName = "";
        ZipFile zf;
        String r = "";
        try {
            zf = new ZipFile(sFile);
            ZipEntry ze;
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ze = entries.nextElement();
                entryName = ze.getName();
                if (entryName.startsWith("META-INF/") && entryName.endsWith(".SF")) {
                    InputStream is = zf.getInputStream(ze);
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(is));
                    String line = reader.readLine();
                    while (line != null) {
                        System.out.println(line);
                        if (line.contains("classes.dex")) {
                            // classes.dex 条目的下一行为其摘要
                            r = reader.readLine()
                                    .replace("SHA1-Digest: ", "");
                            zf.close();
                            return r;
                        }
                        line = reader.readLine();
                    }
                    // Only the first .SF entry is examined; the loop ends here even when that
                    // entry never mentions classes.dex.
                    break;
                }

            }
            zf.close();
            return r;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;

    }

    /**
     * Mutates and returns the caller's map. The request fields x-open-action, x-open-appid and
     * x-open-url have no default, so a missing one enters the signed text as "null". The uuid,
     * channel and apiversion fields fall back to "".
     */
    private Map buildHeaders(Map headers, HttpEntity entity) {

        // 读取本地保存的accessToken
        String accessToken = SharedPrefs.getInstance().getString(context,
                "accessToken");
        // 获取IMSI
        String imsi = Utils.getImsi(telephonyManager);
        // 获取IMEI
        String imei = Utils.getImei(telephonyManager);
        // 获取invokeToken ：MD5(appId :appKey :timestamp ：imei :imsi )
        String invokeToken = null;
        // Whole seconds since the epoch. The same value feeds invokeToken, the signed text and the
        // x-open-timestamp header, so all three stay consistent.
        Long timestamp = (System.currentTimeMillis() / 1000);
        try {
            // If md5Hex throws, invokeToken stays null. It then concatenates as "null" into
            // signText and is put into the header map as null.
            invokeToken = Md5Hex.md5Hex(Constant.APP_ID + ":" + Constant.APP_KEY
                    + ":" + timestamp + ":" + imei + ":" + imsi);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // 获取sdkVersion
        String sdkVersion = "1.0.0";
        // Any failure reaching the config singleton or its dataEntity is swallowed, and the
        // version stays "1.0.0".
        try {
            sdkVersion = SDKConfigHelper.getInstance(context).dataEntity
                    .getSdkVersion();
        } catch (Exception e) {
        }
        // 获取请求要素
        String openAction = (String) headers.get("x-open-action");
        String openAppId = (String) headers.get("x-open-appid");
        String openUrl = (String) headers.get("x-open-url");
        String openUuid = headers.get("x-open-uuid") != null ? (String) headers
                .get("x-open-uuid") : "";
        String openChannel = headers.get("x-open-channel") != null ? (String) headers
                .get("x-open-channel") : "";
        String openApiVersion = headers.get("x-open-apiversion") != null ? (String) headers
                .get("x-open-apiversion") : "";

        // 获取证书信息
        ApplicationInfo info = context.getApplicationInfo();
        PackageInfo packageInfo = null;
        String sourceDir = "";
        // If the package lookup fails, sourceDir stays "" and packageInfo stays null. Opening
        // ZipFile("") then throws inside both zip helpers, and getSingInfo catches the resulting
        // exception, so all three fingerprints come back as "".
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    info.packageName, PackageManager.GET_SIGNATURES);
            sourceDir = context.getPackageManager().getApplicationInfo(
                    info.packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // 获取devSignature(.RSA证书文件摘要)
        String devSignature = getRsaCertificate(sourceDir);
        // 获取pkgSignature(dex SHA1散列)
        String pkgSignature = getDexSha1(sourceDir);
        // 获取apkSignature
        String apkSignature = getSingInfo(packageInfo);

        // 签名参数处理
        String signature = "";
        String secretParams = "";
        if (entity == null || entity.getContentEncoding() == null) {
            secretParams = "";
        } else {
            secretParams = null;

        }
        // 生成MD5
        try {
            // The fields are joined with no separators, so changing their order, adding a field or
            // dropping one changes every signature.
            String signText = openAction + openAppId + openUrl + openUuid
                    + openChannel + invokeToken + accessToken + imei + imsi
                    + timestamp + openApiVersion + sdkVersion + devSignature
                    + pkgSignature + apkSignature + secretParams;
            signature = Md5Hex.md5Hex(signText);
            Log.i("请求消息头sin加密", signature);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // 请求头添加数据
        headers.put("x-open-invoketoken", invokeToken);
        headers.put("x-open-accesstoken", accessToken);
        headers.put("x-open-imei", imei);
        headers.put("x-open-imsi", imsi);
        headers.put("x-open-timestamp", timestamp.toString());
        headers.put("x-open-sdkversion", sdkVersion);
        headers.put("x-open-devsignature", devSignature);
        headers.put("x-open-pkgsignature", pkgSignature);
        headers.put("x-open-apksignature", apkSignature);
        headers.put("x-open-signature", signature);
        // 日志中隐藏accessToken
        Map loggedHeaders = new HashMap(headers);
        loggedHeaders.put("x-open-accesstoken", "***");
        Log.i("全部请求消息头", loggedHeaders.toString());
        return headers;

    }

    /**
     * Returns the MD5, computed by StreamMd5, of the first META-INF entry whose name ends in .RSA.
     * It returns "" when the APK has no such entry, for example when the signature block uses
     * another extension, or when the zip cannot be read.
     */
    private String getRsaCertificate(String sFile) {

        String entryName = "";
        ZipFile zf;
        String r = "";
        try {
            zf = new ZipFile(sFile);
            ZipEntry ze;
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ze = entries.nextElement();
                entryName = ze.getName();
                if (entryName.startsWith("META-INF/") && entryName.endsWith(".RSA")) {
                    InputStream is = zf.getInputStream(ze);
                    r = md5OfStream(is);
                    zf.close();
                    return r;
                }
            }
            zf.close();
            return r;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;

    }

    /**
     * 获取签名信息
     */
    public String getSingInfo(PackageInfo packageInfo) {

        // Only the first signer certificate is used. A null packageInfo or an empty signatures
        // array throws inside the try, and the method returns "".
        String sign = "";
        try {
            sign = parseSignature(packageInfo.signatures[0].toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sign;

    }

    /**
     * api代理
     */
    public String invokeProxy(Map headers, ByteArrayEntity entity) {
        String invokeProxy = "";
        // buildHeaders writes into the same map, so the caller's map also holds the signing
        // headers after this call.
        headers = buildHeaders(headers, entity);
        // 发送请求
        if (entity != null) {
            invokeProxy = HttpClient.sendPost("http://gateway.example:8080/uas/SdkAction/proxy.service", headers,
                    entity);
        } else {
            invokeProxy = HttpClient.sendGet("http://gateway.example:8080/uas/SdkAction/proxy.service", headers);
        }
        DebugLog.logDebug("--------", "proxy返回:" + invokeProxy);

        return invokeProxy;
    }

    /**
     * 解析签名证书的公钥
     */
    public String parseSignature(byte[] signature) {
        // Returns the toString text of the certificate's public key, whose format depends on the
        // security provider rather than being a fixed encoding. It returns "" when the bytes do
        // not parse as an X.509 certificate.
        String pubKey = "";
        try {
            CertificateFactory certFactory = CertificateFactory
                    .getInstance("X.509");
            X509Certificate cert = (X509Certificate) certFactory
                    .generateCertificate(new ByteArrayInputStream(signature));
            pubKey = cert.getPublicKey().toString();
            System.out.println("pubKey:" + pubKey);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return pubKey;
    }

}
