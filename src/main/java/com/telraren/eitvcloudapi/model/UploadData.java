/*
 * Serializable holder for a picked upload, carried inside a quiz Answer. id is fixed at
 * construction and has no setter, while the path, type and display name can be changed afterwards.
 */
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

/**
 * A file picked for upload. id is the stored upload being replaced ("<id>-upload-<n>"), or empty.
 */
public class UploadData implements Serializable {
    private String id;
    private String filePath;
    private String type;
    private String fileFancyName;

    /**
     * Stores the arguments as given, with no null or format checks.
     */
    public UploadData(String id, String filePath, String type, String fileFancyName) {
        this.id = id;
        this.filePath = filePath;
        this.type = type;
        this.fileFancyName = fileFancyName;
    }

    public String getId() {
        return id;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFileFancyName() {
        return fileFancyName;
    }

    public void setFileFancyName(String fileFancyName) {
        this.fileFancyName = fileFancyName;
    }
}
