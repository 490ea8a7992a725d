/*
 * Pairs a module's ModuleInfo with the files it lists, each mapped by the file's url.
 */
package com.kepler.jd.module.model;

import java.util.List;
import java.util.Map;

public class ModuleEntry {

    private ModuleInfo info;
    // keyed by the file's url
    private Map<String, FileEntry> files;

    public ModuleInfo getInfo() {
        return info;
    }

    public void setInfo(ModuleInfo info) {
        this.info = info;
    }

    public Map<String, FileEntry> getFiles() {
        return files;
    }

    public void setFiles(Map<String, FileEntry> files) {
        this.files = files;
    }

    /**
     * Keys that are not in the map are skipped without error; files must be set first, or the
     * first remove throws NullPointerException.
     */
    public void removeFiles(List<String> keys) {
        for (String key : keys) {
            files.remove(key);
        }
    }
}
