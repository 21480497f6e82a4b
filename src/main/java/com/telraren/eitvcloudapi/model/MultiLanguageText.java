/*
 * One text per language; CustomField.byLanguage falls back to pt when the chosen one is missing.
 */
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class MultiLanguageText implements Serializable {
    public String pt;
    public String es;
    public String de;
    public String en;
}
