/*
 * Describes one module version as the server or a metadata.xml gives it: name, version,
 * full-download url and MD5, an optional incremental download with its own MD5, and the update
 * time kept as raw text. Only updateTime lacks a getter.
 */
package com.kepler.jd.module.model;

public class ModuleInfo {

    private String name;
    private String version;
    private String url;
    private String md5;
    /**
     * The tests offer an incremental zip that holds only the changed pages plus the new
     * metadata.xml, and they expect an update from 1.0 to 1.1 to fetch only that zip.
     */
    private String incrementalUrl;
    private String incrementalMd5;
    private String updateTime;
    // metadata.xml carries no such flag: a module uses the cache until the server says otherwise
    private boolean useCache = true;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getIncrementalUrl() {
        return incrementalUrl;
    }

    public void setIncrementalUrl(String incrementalUrl) {
        this.incrementalUrl = incrementalUrl;
    }

    public String getIncrementalMd5() {
        return incrementalMd5;
    }

    public void setIncrementalMd5(String incrementalMd5) {
        this.incrementalMd5 = incrementalMd5;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * The tests expect a module whose flag the server turns off to stay registered while its pages
     * are no longer found.
     */
    public boolean isUseCache() {
        return useCache;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }
}
