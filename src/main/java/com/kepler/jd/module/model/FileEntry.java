/*
 * Holds one file listed in a module's metadata: the url it is fetched from, its module and
 * version, its path inside the module folder, its MIME type, encoding, update time and MD5.
 * Module, mime, encoding and updateTime can be set but have no getter here, so nothing in this
 * class reads them back.
 */
package com.kepler.jd.module.model;

public class FileEntry {

    private String url;
    private String moduleName;
    private String version;
    private String module;
    private String mime;
    private String encoding;
    /**
     * In the tests' metadata.xml this is the page's own name, such as index.html.
     */
    private String uri;
    private long updateTime;
    private String md5;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
