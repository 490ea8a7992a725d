/*
 * Keeps an in-memory index of locally unpacked modules, built from metadata.xml files laid out as
 * root/module/version/metadata.xml. loadAll walks each module directory and picks its highest
 * version folder with VersionComparator. It parses that folder's metadata.xml into a ModuleEntry
 * holding the module info and a file map keyed by query-stripped URL, and merges it into the
 * static list. It then drops file entries whose copy on disk fails its MD5 check. findModule and
 * findFile answer lookups from that list, and merging and lookups share it under LOCK.
 */
package com.kepler.jd.module.manager;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Xml;

import com.kepler.jd.module.model.FileEntry;
import com.kepler.jd.module.model.ModuleEntry;
import com.kepler.jd.module.model.ModuleInfo;
import com.kepler.jd.module.util.FileUtil;
import com.kepler.jd.module.util.Logger;
import com.kepler.jd.module.util.ParseUtil;
import com.kepler.jd.sdk.log.CrashReporter;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

public class ModuleRegistry {

    /**
     * Shared by every caller; mergeModule, findModule and findFile use it under LOCK, and in this
     * class entries are only added or merged over, never removed.
     */
    static ArrayList<ModuleEntry> modules = new ArrayList<ModuleEntry>();
    private static final Object LOCK = new Object();

    /**
     * Matches by module name: an existing entry keeps its slot and takes the new info. putAll lets
     * a new file replace an old one under the same URL key, while old keys missing from the new
     * map stay; an unknown name is appended.
     */
    private static void mergeModule(ModuleEntry me) {
        synchronized (LOCK) {
            for (int i = 0; i < modules.size(); i++) {
                if (modules.get(i).getInfo().getName().equals(me.getInfo().getName())) {
                    ModuleEntry tm = modules.get(i);
                    tm.setInfo(me.getInfo());
                    tm.getFiles().putAll(me.getFiles());
                    modules.set(i, tm);
                    return;
                }
            }
            modules.add(me);
        }
    }

    public static ModuleInfo findModule(String name) {

        synchronized (LOCK) {
            for (ModuleEntry me : modules) {
                if (me.getInfo().getName().equals(name)) {
                    return me.getInfo();
                }
            }
            return null;
        }
    }

    /**
     * The uri argument is matched against keys that parseMetadata fills with the url attribute
     * minus its query, so "a/app.js?v=2" in metadata is found by "a/app.js". On a hit
     * moduleName/version/uri is appended to pathBuffer; on a miss the buffer is untouched and null
     * is returned. The first cache-enabled module holding the key wins.
     */
    public static FileEntry findFile(String uri, StringBuffer pathBuffer) {
        synchronized (LOCK) {
            for (ModuleEntry me : modules) {
                if (me.getInfo().isUseCache()) {
                    if (me.getFiles().containsKey(uri)) {
                        FileEntry fi = me.getFiles().get(uri);
                        pathBuffer.append(fi.getModuleName()).append("/").append(fi.getVersion()).append("/").append(fi.getUri());
                        return fi;
                    }
                }
            }
            return null;
        }
    }

    /**
     * The list is not cleared first, so each run merges over what earlier loads left; an exception
     * escaping a step is reported and the later steps are skipped.
     */
    public static synchronized void loadAll() {
        try {
            List<File> xmls = new ArrayList<File>();
            collectMetadataFiles(xmls, null);
            for (File f : xmls) {
                parseMetadata(f);
            }
            removeCorruptFiles();
        } catch (Exception e) {
            CrashReporter.reportException(e, "2016_4_22_17_45");
        }
    }

    /**
     * Only entries with a non-empty md5 are checked, and entries without one always stay. An entry
     * is dropped when its file at root/moduleName/version/uri is missing, empty or not a regular
     * file, when it hashes to an empty string, or when its hash differs from the expected one
     * ignoring case.
     */
    private static void removeCorruptFiles() {
        Logger.info("zipcheck", "检查zip文件完整性 checkFileItemMd5");
        for (ModuleEntry me : modules) {
            if (me.getInfo().isUseCache()) {
                Map<String, FileEntry> subMap = me.getFiles();
                if (subMap != null) {

                    Iterator<String> keys = subMap.keySet().iterator();
                    // Bad keys are gathered first and removed after the loop, so the map is not
                    // changed while its key iterator is in use.
                    List<String> badItem = new ArrayList<String>();
                    while (keys != null && keys.hasNext()) {
                        String key = keys.next();
                        if (!TextUtils.isEmpty(key)) {
                            FileEntry fe = subMap.get(key);
                            if (fe != null) {
                                String md5Str = fe.getMd5();

                                if (!TextUtils.isEmpty(md5Str)) {
                                    StringBuffer uriStr = new StringBuffer();
                                    uriStr.append(fe.getModuleName()).append("/").append(fe.getVersion()).append("/").append(fe.getUri());
                                    File file = new File(FileUtil.getRootDir(), uriStr.toString());
                                    if (file.exists() && file.isFile() && file.length() > 0) {
                                        String md5File = FileUtil.getMd5(file);
                                        if (!TextUtils.isEmpty(md5File)) {
                                            if (!md5File.equalsIgnoreCase(md5Str)) {
                                                badItem.add(key);
                                            }
                                        } else
                                            badItem.add(key);// 加入不完整集合
                                    } else {
                                        badItem.add(key);
                                    }
                                }
                            }
                        }
                    }
                    if (badItem.size() > 0) {
                        Logger.info("zipcheck", "zip解压删除 MD5不一致" + me.getInfo().getName() + " all:" + me.getFiles().size() + " - " + badItem.size());
                        me.removeFiles(badItem);
                        Logger.info("zipcheck", "zip解压删除之后" + me.getFiles().size());
                    }
                }
            }
        }
    }

    /**
     * A module start tag opens a fresh ModuleInfo and map, and each url start tag adds a FileEntry
     * stamped with that module's name and version. The module end tag hands the pair to
     * mergeModule. Modules closed before an exception are already merged; the exception is
     * reported and the rest of the file is skipped.
     */
    private static void parseMetadata(File xml) {
        try (FileInputStream fis = new FileInputStream(xml)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(fis, "utf-8");
            int eventType = parser.getEventType();
            ModuleInfo mi = null;
            Map<String, FileEntry> maps = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("module")) {
                            mi = new ModuleInfo();
                            mi.setName(parser.getAttributeValue(null, "name"));
                            mi.setVersion(parser.getAttributeValue(null, "version"));
                            maps = new Hashtable<String, FileEntry>();
                        }
                        // A url tag needs an enclosing module tag and a value attribute; otherwise
                        // mi, maps or value2 is null and the resulting exception ends this file's
                        // parse.
                        if (parser.getName().equals("url")) {
                            String value2 = parser.getAttributeValue(null, "value");
                            // Strips the query so the key is stable across changing parameters:
                            // "js/a.js?t=5" becomes "js/a.js".
                            int index = value2.indexOf("?");
                            if (index != -1) {
                                value2 = value2.substring(0, index);
                            }
                            FileEntry fe = new FileEntry();
                            fe.setUrl(value2);
                            fe.setModuleName(mi.getName());
                            fe.setVersion(mi.getVersion());
                            fe.setModule(parser.getAttributeValue(null, "module"));
                            fe.setMime(parser.getAttributeValue(null, "mime"));
                            fe.setEncoding(parser.getAttributeValue(null, "encoding"));
                            fe.setUri(parser.getAttributeValue(null, "uri"));
                            fe.setUpdateTime(ParseUtil.toLong(parser.getAttributeValue(null, "updtime")));
                            fe.setMd5(parser.getAttributeValue(null, "md5"));
                            maps.put(fe.getUrl(), fe);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("module")) {
                            ModuleEntry me = new ModuleEntry();
                            me.setInfo(mi);
                            me.setFiles(maps);
                            maps = null;
                            mi = null;
                            mergeModule(me);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            CrashReporter.reportException(e, "2016_4_22_17_34");
        }
    }

    /**
     * Each subdirectory one level below the root (used when path is null) is treated as a module.
     * At most one metadata.xml is collected from its newest version folder, and plain files at
     * this level are ignored.
     */
    private static void collectMetadataFiles(List<File> list, File path) {
        if (path == null)
            path = FileUtil.getRootDir();
        if (path == null)
            return;

        try {
            File[] dir = path.listFiles();

            if (dir == null || dir.length == 0)
                return;

            for (File c : dir) {
                if (c.isDirectory()) {
                    collectFromLatestVersion(list, c);
                }
            }
        } catch (Exception e) {
            CrashReporter.reportException(e, "2016_4_22_17_23");
        }
    }

    /**
     * Children are keyed by name in a newest-first TreeMap, so firstEntry is the highest version.
     * Names that compare equal share one key, and the later put replaces the file, as with "2.1"
     * and "2.1.7". If the top entry is a file, nothing is collected for this module.
     */
    @SuppressLint("NewApi")
    private static void collectFromLatestVersion(List<File> list, File path) {
        if (path == null)
            return;
        File[] files = path.listFiles();
        if (files == null || files.length == 0)
            return;

        // 按版本号从大到小排序，取最新版本目录
        TreeMap<String, File> tmp = new TreeMap<String, File>(new VersionComparator());
        for (File f : files) {
            tmp.put(f.getName(), f);
        }

        if (tmp.size() > 0) {
            Map.Entry<String, File> ent = tmp.firstEntry();
            if (ent.getValue().isDirectory()) {
                collectMetadataXml(list, ent.getValue());
            }
        }
    }

    private static void collectMetadataXml(List<File> list, File dir) {
        if (dir == null)
            return;

        File[] files = dir.listFiles();
        if (files == null)
            return;

        for (File f : files) {
            if (f.isFile() && f.getName().equals("metadata.xml")) {
                list.add(f);
            }
        }
    }

    /**
     * Orders names descending by their first two dot-separated numbers read with ParseUtil.toInt,
     * ignoring further segments. For "1.10" vs "1.9" the first parts tie at 1, then 10 > 9 gives
     * -1, so "1.10" comes first. A one-segment name ties with any name sharing its first number.
     */
    private static class VersionComparator implements Comparator<String> {

        @Override
        public int compare(String lhs, String rhs) {
            return compareVersions(lhs, rhs);
        }

        public int compareVersions(String curVersionName, String newVersionName) {
            String[] curVersionNameStrs = curVersionName.split("\\.");
            String[] newVersionNameStrs = newVersionName.split("\\.");
            if (curVersionNameStrs.length > 0 && newVersionNameStrs.length > 0) {
                // 判断第一段
                if (ParseUtil.toInt(curVersionNameStrs[0]) < ParseUtil.toInt(newVersionNameStrs[0])) {
                    // 从大到小排序
                    return 1;
                } else if (ParseUtil.toInt(curVersionNameStrs[0]) > ParseUtil.toInt(newVersionNameStrs[0])) {
                    return -1;
                } else {
                    // 判断第二段
                    if (curVersionNameStrs.length > 1 && newVersionNameStrs.length > 1) {
                        if (ParseUtil.toInt(curVersionNameStrs[1]) < ParseUtil.toInt(newVersionNameStrs[1])) {
                            return 1;
                        } else if (ParseUtil.toInt(curVersionNameStrs[1]) > ParseUtil.toInt(newVersionNameStrs[1])) {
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
    }
}
