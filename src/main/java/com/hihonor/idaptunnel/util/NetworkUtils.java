/*
 * Classifies the active connection as wifi, 2G, 3G/4G or unknown, and decides from a bit-mask
 * filter whether an upload may use it. isAllowUpload refreshes the cached type through
 * updateNetWorkType, which reads the active NetworkInfo and maps it through convertType and
 * getNetworkClass; the matching mask bit is then tested, with metered wifi and mobile roaming
 * handled as special cases. The static sNetWorkType keeps the last classification.
 * requestWifiNetwork and unregisterWifiNetWork form a separate pair: while the active network uses
 * Bluetooth transport, they request an internet-capable wifi network and bind the whole process to
 * it while it is up.
 */
package com.hihonor.idaptunnel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.telephony.TelephonyManager;

import com.hihonor.android.net.wifi.WifiManagerCommonEx;
import com.hihonor.idaptunnel.common.Logger;

/**
 * 网络类型工具类
 *
 */
public class NetworkUtils {
    /**
     * 网络类型wifi
     */
    public static final int TYPE_WIFI = 1;

    /**
     * 网络类型3g 4g
     */
    public static final int TYPE_3G4G = 3;

    /**
     * 网络类型2g
     */
    public static final int TYPE_2G = 2;

    /**
     * 网络类型未知
     */
    public static final int TYPE_UNKNOWN = 0;

    /**
     * 上传日志wifi标志
     */
    public static final int UPLOAD_ON_WIFI_FLAGS = 1;

    private static final String TAG = "NetworkUtils";

    /**
     * Values returned by getNetworkClass. They are distinct from ConnectivityManager.TYPE_MOBILE
     * (0), which getNetworkClass returns for subtypes it does not list.
     */
    private static final int NETWORK_CLASS_2_G = 1;

    private static final int NETWORK_CLASS_3_G = 2;

    private static final int NETWORK_CLASS_4_G = 3;

    /**
     * Filter bits tested with AND: 1 wifi, 2 3G/4G, 4 2G, 8 metered wifi. They combine with OR, so
     * a filter of 3 allows wifi and 3G/4G but not 2G.
     */
    private static final int UPLOAD_ON_3G_FLAGS = 2;

    private static final int UPLOAD_ON_2G_FLAGS = 4;

    private static final int UPLOAD_ON_WIFI_AP = 8;

    /**
     * Compared with NetworkInfo.getType(). On a match, convertProxyNetworkType decides from the
     * network's capabilities whether the link counts as wifi or mobile.
     */
    private static final int COMPANION_PROXY = 16;

    /**
     * Matches none of the ConnectivityManager types tested in convertType, so a failed proxy
     * lookup ends in the final else branch and yields TYPE_UNKNOWN.
     */
    private static final int CONVERT_NET_TYPE_ERR = -1;

    /**
     * Written only by updateNetWorkType through setNetWorkType, and starts as TYPE_UNKNOWN.
     */
    private static int sNetWorkType = TYPE_UNKNOWN;
    /**
     * Set by requestWifiNetwork and read by its callback and by unregisterWifiNetWork. The
     * callback field is non-null only between a registered request and unregisterWifiNetWork, and
     * that is how a second request is prevented.
     */
    private static ConnectivityManager sConnectivityManager = null;
    private static ConnectivityManager.NetworkCallback sNetworkCallback = null;

    private NetworkUtils() {
        // default constructor
    }

    /**
     * 网络类型
     *
     * @return 网络类型
     */
    static int getNetWorkType() {
        // Returns the cached value without querying the system, so it is only as current as the
        // last updateNetWorkType call.
        return sNetWorkType;
    }

    /**
     * 更新网络类型
     *
     * @return 结果
     */
    public static int updateNetWorkType() {
        Logger.info(TAG, "updateNetWorkType pre netWoktType:", sNetWorkType);
        // The active network is queried again on every call and the cache is overwritten, so the
        // result reflects the moment of the call.
        setNetWorkType(getCurrentNetWorkType());
        return sNetWorkType;
    }

    /**
     * 设置当前网络
     *
     * @param netWorkType 网络类型
     */
    private static void setNetWorkType(int netWorkType) {
        sNetWorkType = netWorkType;
    }

    /**
     * 判断是否漫游网络，无法获取时按漫游处理
     *
     * @return 是否漫游网络
     */
    private static boolean isNetworkRoaming() {
        // Starts as true, so a missing context or TelephonyManager counts as roaming.
        // isAllowUpload then refuses any mobile upload.
        boolean isRoaming = true;
        Context context = BusinessUtils.getContext();
        if (context == null) {
            Logger.error(TAG, "context get failed!");
            return isRoaming;
        }
        TelephonyManager telephonyManager = null;
        // The instanceof check also rejects a null service, leaving telephonyManager null.
        if (context.getSystemService(Context.TELEPHONY_SERVICE) instanceof TelephonyManager) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (telephonyManager == null) {
            Logger.error(TAG, "TelephonyManager get failed!");
        } else {
            if (telephonyManager.isNetworkRoaming()) {
                Logger.info(TAG, "network is roaming");
            } else {
                Logger.info(TAG, "network is not roaming");
                isRoaming = false;
            }
        }
        return isRoaming;
    }

    /**
     * 是否允许上传
     *
     * @param filterFlag 过滤标志
     * @return 是否允许上传
     */
    public static boolean isAllowUpload(int filterFlag) {
        // The type is refreshed first, then only the bit for that type is checked. For example,
        // filter 2 passes on a non-roaming LTE link but fails on ordinary wifi, because bit 1 is
        // not set. TYPE_UNKNOWN reaches default and gives false.
        int netWorkType = updateNetWorkType();
        boolean result = false;
        Context context;
        switch (netWorkType) {
            case NetworkUtils.TYPE_WIFI:
                context = BusinessUtils.getContext();
                // Without a context, the hotspot check cannot run and a wifi upload is refused.
                if (context == null) {
                    Logger.error(TAG, "context get failed!");
                } else if (isHotSpots(context)) {
                    result = isAllowUploadInHotSpots(filterFlag);
                } else {
                    Logger.info(TAG, "is not Hot Spots");
                    if (isContainWifiFlag(filterFlag)) {
                        // 非热点、非公共wifi，上传日志
                        result = true;
                    }
                }
                break;
            case NetworkUtils.TYPE_3G4G:
                // Roaming, or a roaming state that cannot be read, blocks mobile uploads whatever
                // the filter holds.
                if (isNetworkRoaming()) {
                    break;
                }
                if (isContain3gFlag(filterFlag)) {
                    result = true;
                }
                break;
            case NetworkUtils.TYPE_2G:
                if (isNetworkRoaming()) {
                    break;
                }
                if (isContain2gFlag(filterFlag)) {
                    result = true;
                }
                break;
            default:
                break;
        }
        return result;
    }

    private static boolean isHotSpots(Context context) {
        boolean isHotSpots = false;
        // The metered hint for the current wifi decides the hotspot case. A metered wifi link
        // takes the stricter rules in isAllowUploadInHotSpots.
        if (WifiManagerCommonEx.getHwMeteredHint(context)) {
            isHotSpots = true;
            Logger.info(TAG, "is Hot Spots");
        }
        return isHotSpots;
    }

    private static boolean isAllowUploadInHotSpots(int filterFlag) {
        boolean hotSpotsUpload = false;
        // Order matters: the AP bit wins, then a wifi bit on its own blocks, then a mobile bit
        // allows. Traced: filter 9 gives true, 1 gives false, 6 gives true, 0 gives false.
        if (isContainApFlag(filterFlag)) {
            // 热点允许上传，上传日志
            hotSpotsUpload = true;
            Logger.info(TAG, "Hot Spots is Allowed to upload");
        } else if (isContainWifiFlag(filterFlag)) {
            // 热点不允许上传，不上传日志
            Logger.error(TAG, "is not Allow");
        } else if (isContain2gFlag(filterFlag) || isContain3gFlag(filterFlag)) {
            // 热点不允许上传wifi，允许上传2g/3g，上传
            hotSpotsUpload = true;
            Logger.info(TAG, "is Allow");
        } else {
            Logger.error(TAG, "unknown network");
        }
        return hotSpotsUpload;
    }

    /**
     * 通过网络类型转换成过滤标志
     *
     * @param netType 网络类型
     * @return 过滤标志
     */
    public static int convertFlag(int netType) {
        // Maps one network type to its single filter bit, for example TYPE_3G4G to 2. Any other
        // type maps to 0, for which every isContain check is false.
        int flag = 0;
        switch (netType) {
            case TYPE_WIFI:
                flag = UPLOAD_ON_WIFI_FLAGS;
                break;
            case TYPE_3G4G:
                flag = UPLOAD_ON_3G_FLAGS;
                break;
            case TYPE_2G:
                flag = UPLOAD_ON_2G_FLAGS;
                break;
            default:
                break;
        }
        return flag;
    }

    /**
     * 是否包含wifi过滤标志
     *
     * @param filterFlag 过滤标志
     * @return 是否包含wifi
     */
    public static boolean isContainWifiFlag(int filterFlag) {
        // True if bit 1 is set anywhere in the mask, so 1, 3, 9 and 15 all qualify.
        return (filterFlag & UPLOAD_ON_WIFI_FLAGS) != 0;
    }

    /**
     * 是否包含3g标志
     *
     * @param filterFlag 过滤标志
     * @return 是否包含3g
     */
    public static boolean isContain3gFlag(int filterFlag) {
        return (filterFlag & UPLOAD_ON_3G_FLAGS) != 0;
    }

    /**
     * 是否包含2g标志
     *
     * @param filterFlag 过滤标志
     * @return 是否包含2g
     */
    public static boolean isContain2gFlag(int filterFlag) {
        return (filterFlag & UPLOAD_ON_2G_FLAGS) != 0;
    }

    private static boolean isContainApFlag(int filterFlag) {
        return (filterFlag & UPLOAD_ON_WIFI_AP) != 0;
    }

    /**
     * 获取当前网络类型
     * {@link NetworkUtils#TYPE_3G4G},{@link #TYPE_2G}, {@link #TYPE_WIFI},{@link #TYPE_UNKNOWN}
     *
     * @return 网络类型
     */
    private static int getCurrentNetWorkType() {
        // A null context gives a null NetworkInfo, which convertType turns into TYPE_UNKNOWN.
        NetworkInfo networkInfo = getActiveNetworkInfo(BusinessUtils.getContext());
        return convertType(networkInfo);
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            Logger.error(TAG, "context is null");
            return null;
        }
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            Logger.error(TAG, "mConnMgr is null");
            return null;
        }
        // Can be null when no network is active; convertType handles that case.
        return connMgr.getActiveNetworkInfo();
    }

    private static int convertType(NetworkInfo networkInfo) {
        int type = TYPE_UNKNOWN;
        // A missing or not-yet-connected network is reported as unknown rather than by its type.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return type;
        }
        int networkType = networkInfo.getType();
        if (networkType == COMPANION_PROXY) {
            networkType = convertProxyNetworkType();
        }
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            type = NetworkUtils.TYPE_WIFI;
        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
            int subType = networkInfo.getSubtype();
            // getNetworkClass returns ConnectivityManager.TYPE_MOBILE (0) for subtypes it does not
            // list, which is why that constant appears as a case below. Such subtypes count as 2G,
            // and so does any other unexpected value through default.
            int networkClass = getNetworkClass(subType);
            switch (networkClass) {
                case NETWORK_CLASS_2_G:
                case ConnectivityManager.TYPE_MOBILE:
                    type = NetworkUtils.TYPE_2G;
                    break;
                case NETWORK_CLASS_3_G:
                case NETWORK_CLASS_4_G:
                    type = NetworkUtils.TYPE_3G4G;
                    break;
                default:
                    type = NetworkUtils.TYPE_2G;
                    break;
            }
        } else if (networkType == ConnectivityManager.TYPE_ETHERNET) {
            type = NetworkUtils.TYPE_WIFI;
        } else if (networkType == ConnectivityManager.TYPE_WIMAX) {
            type = NetworkUtils.TYPE_3G4G;
        } else {
            Logger.error(TAG, "type is unknown");
        }
        return type;
    }

    private static int convertProxyNetworkType() {
        Context context = BusinessUtils.getContext();
        if (context == null) {
            Logger.error(TAG, "context is null, skip");
            return CONVERT_NET_TYPE_ERR;
        }

        ConnectivityManager connectivityManager = null;
        if (context.getSystemService(Context.CONNECTIVITY_SERVICE) instanceof ConnectivityManager) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        if (connectivityManager == null) {
            Logger.error(TAG, "ConnectivityManager is null, skip");
            return CONVERT_NET_TYPE_ERR;
        }
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(
                connectivityManager.getActiveNetwork());

        if (networkCapabilities == null) {
            Logger.error(TAG, "no capabilities found, skip");
            return CONVERT_NET_TYPE_ERR;
        }
        // A not-metered capability is read as wifi and anything else as mobile. A mobile result
        // then goes through the subtype mapping in convertType.
        boolean isWifiProxy = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        Logger.info(TAG, "ProxyNetwork isWifiProxy:", isWifiProxy);
        return isWifiProxy ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Acts only when the active network has Bluetooth transport, and registers at most one
     * request. The manager and callback are kept in static fields so that unregisterWifiNetWork
     * can undo the request.
     */
    public static void requestWifiNetwork() {
        Context context = BusinessUtils.getContext();
        if (context == null) {
            Logger.warn(TAG, "context is null, skip");
            return;
        }

        // Reassigned on every call, including calls that return early below.
        sConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (sConnectivityManager == null) {
            Logger.error(TAG, "connectivityManager null");
            return;
        }

        NetworkCapabilities networkCapabilities = sConnectivityManager
                .getNetworkCapabilities(sConnectivityManager.getActiveNetwork());
        if (networkCapabilities == null || !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            Logger.warn(TAG, "current not btproxy");
            return;
        }

        // An earlier request stays registered until unregisterWifiNetWork, and is not made again.
        if (sNetworkCallback != null) {
            return;
        }
        // Asks for any wifi network that offers internet capability.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        // While the requested wifi network is available, all process traffic is bound to it. On
        // loss, or if no match is found, the binding is cleared and traffic goes back to the
        // default network.
        sNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                sConnectivityManager.bindProcessToNetwork(network);
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                sConnectivityManager.bindProcessToNetwork(null);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                sConnectivityManager.bindProcessToNetwork(null);
            }
        };
        sConnectivityManager.requestNetwork(request, sNetworkCallback);
        Logger.info(TAG, "watch request wifi network");
    }

    public static void unregisterWifiNetWork() {
        Logger.info(TAG, "watch unregisterWifiNetWork");
        // Runs only after a registered request. Clearing the callback lets a later
        // requestWifiNetwork register again, and the process binding is dropped as well.
        if (sConnectivityManager != null && sNetworkCallback != null) {
            sConnectivityManager.unregisterNetworkCallback(sNetworkCallback);
            sConnectivityManager.bindProcessToNetwork(null);
            sNetworkCallback = null;
        }
    }

    /**
     * Maps a TelephonyManager subtype to NETWORK_CLASS_2_G, 3_G or 4_G. Any subtype not listed
     * keeps TYPE_MOBILE (0); for example, NETWORK_TYPE_UNKNOWN gives 0, which convertType treats
     * as 2G.
     */
    private static int getNetworkClass(int networkType) {
        int result = ConnectivityManager.TYPE_MOBILE;
        switch (networkType) {
            // These cases fall through, so each listed subtype reaches the single assignment at
            // the end of its group.
            case TelephonyManager.NETWORK_TYPE_GPRS:
                // 2G
            case TelephonyManager.NETWORK_TYPE_EDGE:
                // 2G
            case TelephonyManager.NETWORK_TYPE_CDMA:
                // 2G
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                // 2G
            case TelephonyManager.NETWORK_TYPE_IDEN:
                // 2G
                result = NETWORK_CLASS_2_G;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                // 3G
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                // 3G
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                // 3G
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                // 3G
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                // 3G
            case TelephonyManager.NETWORK_TYPE_HSPA:
                // 3G
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                // 3G
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                // 3G
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                // 3G
                result = NETWORK_CLASS_3_G;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                // 4G
                result = NETWORK_CLASS_4_G;
                break;
            default:
                break;
        }
        return result;
    }
}
