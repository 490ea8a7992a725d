/*
 * Checks a remote update service for module packages and installs newer ones under the module
 * root. checkForUpdate throttles calls with a stored timestamp, and requestUpdate posts device
 * details on a background thread. The success callback parses the module list and compares each
 * entry with ModuleRegistry. Depending on the version gap, a module is either fully downloaded and
 * unzipped or gets an incremental zip layered over a copy of its old folder. The old folder is
 * then deleted, the registry is reloaded if anything was unpacked, and download targets and module
 * folders are checked to stay inside the root.
 */
package com.kepler.jd.module.manager;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.kepler.jd.Listener.NetCallBck;
import com.kepler.jd.module.model.ModuleInfo;
import com.kepler.jd.module.util.DeviceUtil;
import com.kepler.jd.module.util.FileUtil;
import com.kepler.jd.module.util.Logger;
import com.kepler.jd.module.util.Md5Verifier;
import com.kepler.jd.module.util.ParseUtil;
import com.kepler.jd.login.KeplerApiManager;
import com.kepler.jd.sdk.util.TextCodec;
import com.kepler.jd.sdk.config.RuntimeFlags;
import com.kepler.jd.sdk.log.AuthPreferences;
import com.kepler.jd.sdk.log.CrashReporter;
import com.kepler.jd.sdk.log.SdkConfig;
import com.kepler.jd.sdk.timing.SdkSettings;
import com.kepler.jd.sdk.http.HttpClientUtil;
import com.kepler.jd.sdk.http.HttpRequestParams;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {

    /**
     * JSON device payload built once by buildRequestParams and reused for later requests.
     */
    String cachedParams;
    /**
     * Created on the first requestUpdate and reused afterwards.
     */
    NetCallBck callback;
    /**
     * Application context captured by checkForUpdate; the request thread and parseResponse rely on
     * it, so checkForUpdate must have run first.
     */
    Context context;
    /**
     * Chosen over httpsUrl when RuntimeFlags.useHttp() is true.
     */
    String httpUrl = "http://update.example/app/upgrade.action?p=";
    String httpsUrl = "https://update.example/app/upgrade.action?p=";

    /**
     * Reset at the start of processModules and set by either apply method after an unzip; decides
     * whether the registry is reloaded.
     */
    private boolean updated;

    private UpdateChecker() {

    }

    public static final UpdateChecker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Requests only when the time since the stored timeforStaticRes stamp reaches the configured
     * interval, which is in seconds: with 3600 the gap must be at least 3,600,000 ms. The stamp is
     * written only after a response parses, so a failed request leaves the next call free to
     * retry.
     */
    public void checkForUpdate() {
        try {
            context = KeplerApiManager.getWebViewService().getApplicatonContext();
            if (context != null && (System.currentTimeMillis()
                    - AuthPreferences.getInstance().getLong2(context, "timeforStaticRes")
                    >= SdkConfig.getInstance().getUpdateInterval() * 1000L)) {
                requestUpdate();
            }
        } catch (Exception e) {
            CrashReporter.reportException(e, "2016_4_22_17_10");
        }
    }

    private void requestUpdate() throws UnsupportedEncodingException {
        String params = buildRequestParams();
        Logger.info("请求的参数为", params);
        final HttpRequestParams hrp = new HttpRequestParams(RuntimeFlags.useHttp() ? httpUrl : httpsUrl);
        hrp.addParam("p", params);
        if (callback == null) {
            callback = new NetCallBck() {

                @Override
                public boolean onErrCall(int business, String response, Object... param) {
                    // -1100 表示无网络
                    if (business == -1100) {
                        Logger.debug("zip no net", response);
                    } else {
                        // Unlike the no-network case, any other failure code is also sent to the
                        // crash reporter.
                        String errMsg = HttpClientUtil.getErrorMessage(business);
                        Logger.debug("zip检查更新失败", errMsg + ":" + response);
                        CrashReporter.reportException("module服务器信息获取失败" + response, "2016_4_22_17_18");
                    }
                    return true;
                }

                @Override
                public boolean onDateCall(int business, String responseBody, Object... param) {
                    Logger.debug("zip请求成功返回", responseBody + " " + Thread.currentThread().getName());
                    parseResponse(responseBody);
                    return true;
                }

            };
        }
        // The request runs off the calling thread so checkForUpdate returns at once; the callback
        // then drives parsing, downloads and unzipping.
        new Thread(new Runnable() {

            @Override
            public void run() {
                HttpClientUtil.request(context, hrp, true, callback);
            }
        }, "Sdk getUpdate zip ").start();
    }

    /**
     * A JSON failure returns an empty string without caching it, so the next call rebuilds the
     * payload.
     */
    private String buildRequestParams() {
        if (cachedParams == null) {
            JSONObject o = new JSONObject();
            try {
                o.put("deviceId", DeviceUtil.getDeviceId(KeplerApiManager.getWebViewService().getApplicatonContext()));
                try {
                    o.put("linenum",
                            ((TelephonyManager) KeplerApiManager.getWebViewService()
                            .getApplicatonContext().getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number());
                } catch (SecurityException e) {
                    // without the phone state permission the number is left empty
                    o.put("linenum", "");
                }
                o.put("os", 2);
                o.put("appves", DeviceUtil.getAppVersion(KeplerApiManager.getWebViewService().getApplicatonContext()));
                o.put("lastuptime", 0);
                o.put("model", DeviceUtil.getModel());
                o.put("osves", Build.VERSION.RELEASE);
                o.put("wid", "");
                o.put("brand", DeviceUtil.getBrand());
                o.put("version", TextCodec.encodeVersion("1.3.2"));

            } catch (JSONException e) {
                CrashReporter.reportException(e, "2016_4_22_17_12");
                return "";
            }
            cachedParams = o.toString();
        }
        return cachedParams;
    }

    /**
     * Missing fields in a module object become empty strings, and a missing isUseCache reads as
     * false, which processModules treats as turning the cache off. A missing moduleList or bad
     * JSON skips processing and leaves the timestamp unchanged.
     */
    private void parseResponse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            List<ModuleInfo> moduleInfo = new ArrayList<ModuleInfo>();
            JSONArray jArrays = obj.getJSONArray("moduleList");
            for (int i = 0; i < jArrays.length(); i++) {
                JSONObject module = jArrays.getJSONObject(i);
                ModuleInfo m = new ModuleInfo();
                m.setName(module.optString("name"));
                m.setUrl(module.optString("url"));
                m.setMd5(module.optString("md5"));
                m.setIncrementalUrl(module.optString("incrementalUrl"));
                m.setIncrementalMd5(module.optString("incrementalMd5"));
                m.setUpdateTime(module.optString("updateTime"));// 获取updateTime
                m.setUseCache(module.optBoolean("isUseCache"));
                m.setVersion(module.optString("version"));
                moduleInfo.add(m);
            }
            processModules(moduleInfo, null);
            // Saved even when no module needed or completed an update.
            long current = System.currentTimeMillis();
            AuthPreferences.getInstance().putLong(context, "timeforStaticRes", current);
        } catch (JSONException e) {
            Logger.info("解析更新json数据出现问题", e.getMessage());
            CrashReporter.reportException(e, "2016_4_22_17_16");
        }

    }

    /**
     * When the server turns caching off, a known local module stops using its cache. An unknown
     * module is fully installed, and an identical version string is skipped; otherwise
     * compareVersions picks full (1), incremental (-1) or nothing (0). For example, local "2.3" vs
     * server "3.0" is full, "2.3" vs "2.5" is incremental, and "2.3.1" vs "2.3.4" or local "3.0"
     * vs "2.3" does nothing.
     */
    private void processModules(List<ModuleInfo> moduleInfo, String module) {
        try {
            updated = false;
            for (int i = 0; i < moduleInfo.size(); i++) {
                ModuleInfo m = moduleInfo.get(i);
                ModuleInfo local = ModuleRegistry.findModule(m.getName());
                if (m.isUseCache()) {
                    if (local != null) {
                        if (local.getVersion().equals(m.getVersion())) {
                            Logger.debug("和本地版本一样", "不需要更新 " + m.getName());
                            continue;
                        } else {
                            switch (compareVersions(local.getVersion(), m.getVersion())) {
                                case 1:
                                    applyFullUpdate(m);
                                    break;
                                case -1:
                                    applyIncrementalUpdate(m);
                                    break;
                            }
                        }
                    } else {
                        applyFullUpdate(m);
                    }
                } else {
                    if (local != null) {
                        local.setUseCache(false);
                    }
                }
            }
            // 有模块更新后重新加载本地模块信息
            if (updated)
                ModuleRegistry.loadAll();
        } catch (Exception e) {
            CrashReporter.reportException(e, "2016_4_22_17_8");
        }
    }

    /**
     * 比较版本
     *
     * @param curVersionName 当前版本 zip文件中
     * @param newVersionName 最新服务器版本
     * @return 第一段小于服务器版本时返回1；第一段相同且第二段小于服务器版本时返回-1；其余返回0
     */
    private int compareVersions(String curVersionName, String newVersionName) {
        String[] curVersionNameStrs = curVersionName.split("\\.");
        String[] newVersionNameStrs = newVersionName.split("\\.");
        if (curVersionNameStrs.length > 0 && newVersionNameStrs.length > 0) {
            // 判断第一段
            if (ParseUtil.toInt(curVersionNameStrs[0]) < ParseUtil.toInt(newVersionNameStrs[0])) {
                return 1;
            } else if (ParseUtil.toInt(curVersionNameStrs[0]) > ParseUtil.toInt(newVersionNameStrs[0])) {
                return 0;
            } else {
                // 判断第二段
                if (curVersionNameStrs.length > 1 && newVersionNameStrs.length > 1) {
                    if (ParseUtil.toInt(curVersionNameStrs[1]) < ParseUtil.toInt(newVersionNameStrs[1])) {
                        return -1;
                    } else {
                        return 0;
                    }
                } else {
                    return 0;
                }
            }
        } else {
            return 0;
        }
    }

    /**
     * Reached only when a local version exists, so the registry lookup below finds the module.
     * After the incremental zip is fetched and its MD5 matches, the old version folder is copied
     * into the new one and the zip is unpacked on top, so zip files replace or add to the copies.
     * The zip and the old folder are then deleted.
     */
    private void applyIncrementalUpdate(ModuleInfo m) {
        Logger.info("需要增量更新", "module name为 " + m.getName());
        try {
            // Refuses a name or version that would resolve outside the module root, such as a
            // version of "..".
            if (!isModulePath(m.getName(), m.getVersion())) {
                return;
            }
            File incremental = resolveLocalFile(m.getIncrementalUrl());
            if (incremental != null) {
                if (Md5Verifier.downloadAndVerify(m.getIncrementalUrl(), incremental, m.getIncrementalMd5(), null)) {
                    String oldVersion = ModuleRegistry.findModule(m.getName()).getVersion();
                    // The old version is checked the same way; on failure the downloaded zip is
                    // removed before returning.
                    if (!isModulePath(m.getName(), oldVersion)) {
                        FileUtil.deleteFile(incremental);
                        return;
                    }
                    String oldPath = new StringBuilder(FileUtil.getRootDir().getAbsolutePath()).append("/").append(m.getName())
                            .append("/").append(oldVersion).toString();
                    String newPath = new StringBuilder(m.getName()).append("/").append(m.getVersion()).toString();
                    String newTempPath = new StringBuilder(FileUtil.getRootDir().getAbsolutePath()).append("/").append(newPath)
                            .append("/").toString();
                    Logger.debug("增量更新下载完成开始旧包拷贝", oldPath + " 到 " + newTempPath + "目录");
                    FileUtil.copyDir(oldPath, newTempPath);// 把老版本的文件拷贝到准备解压的目录
                    Logger.debug("增量更新下载完成开始解压缩", incremental.getAbsolutePath() + " 到 " + newPath + " 目录 ");
                    FileUtil.unzip(incremental.getAbsolutePath(), newPath);// 解压文件
                    // Set before cleanup, so an exception while deleting still leads to the
                    // registry reload.
                    updated = true;
                    FileUtil.deleteFile(incremental);
                    Logger.debug("增量更新要删除的老版本包的路径", "" + oldPath);
                    FileUtil.deletePath(oldPath);
                    FileUtil.deletePath(oldPath);

                }
            }
        } catch (Exception e) {
            Logger.debug("增量更新出现问题 " + m.getName(), e.getMessage());
            CrashReporter.reportException(e, "2016_4_22_17_1");
        }
    }

    /**
     * Downloads the full package to the root, checks its MD5, unzips it into name/version, and
     * keeps the zip only when SdkSettings.keepDownloads is set. The registry still holds the
     * previous version here because it is reloaded only after all modules are processed, so
     * findModule yields the old folder to delete; a first install has no local info and deletes
     * nothing.
     */
    private void applyFullUpdate(ModuleInfo m) {
        Logger.info("需要全量更新", "module name为 " + m.getName());
        try {
            if (!isModulePath(m.getName(), m.getVersion())) {
                return;
            }
            File moduleArt = resolveLocalFile(m.getUrl());
            if (moduleArt != null) {
                if (Md5Verifier.downloadAndVerify(m.getUrl(), moduleArt, m.getMd5(), null)) {
                    String newPath = new StringBuilder(m.getName()).append("/").append(m.getVersion()).toString();
                    FileUtil.unzip(moduleArt.getAbsolutePath(), newPath);
                    updated = true;
                    if (!SdkSettings.keepDownloads) {
                        FileUtil.deleteFile(moduleArt);
                    }
                    ModuleInfo localInfo = ModuleRegistry.findModule(m.getName());
                    if (localInfo != null && isModulePath(m.getName(), localInfo.getVersion())) {
                        String oldVersion = localInfo.getVersion();
                        String oldPath = new StringBuilder(FileUtil.getRootDir().getAbsolutePath()).append("/")
                                .append(m.getName()).append("/").append(oldVersion).toString();
                        Logger.debug("全量更新要删除的老版本包的路径", "" + oldPath);
                        FileUtil.deletePath(oldPath);
                        FileUtil.deletePath(oldPath);
                    }
                }
            }
        } catch (Exception e) {
            Logger.debug("全量更新出现问题 " + m.getName(), e.getMessage());
            CrashReporter.reportException(e, "2016_4_22_17_12");
        }
    }

    private File resolveLocalFile(String remoteUrl) {
        int lastSlash = remoteUrl.lastIndexOf('/');
        String filename = remoteUrl.substring(lastSlash + 1);
        if (filename.length() == 0 || ".".equals(filename) || "..".equals(filename)) {
            return null;
        }

        return new File(FileUtil.getRootDir(), filename);
    }

    /**
     * Null arguments or a canonicalization error count as outside.
     */
    private boolean isModulePath(String name, String version) {
        if (name == null || version == null) {
            return false;
        }
        try {
            File root = FileUtil.getRootDir();
            File moduleDir = new File(root, name);
            return isInside(root, moduleDir) && isInside(moduleDir, new File(moduleDir, version));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. The separator
     * suffix stops sibling prefixes matching, so base /r is not a parent of /rx. A child equal to
     * the base also fails, which rejects a version of ".".
     */
    private static boolean isInside(File base, File child) throws IOException {
        String basePath = base.getCanonicalPath();
        String childPath = child.getCanonicalPath();
        return childPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * The JVM creates INSTANCE on the first getInstance call, and class initialization makes that
     * creation thread-safe.
     */
    private static class InstanceHolder {

        private static final UpdateChecker INSTANCE = new UpdateChecker();
    }
}
