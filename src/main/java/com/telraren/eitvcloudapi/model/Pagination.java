/*
 * current is the page number. Gson builds the object through the implicit no-argument constructor,
 * which runs the initializer, so last stays true unless the reply sends false.
 */
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

/**
 * Page position of a list reply. A fresh object reads as the last page, so paging stops when the
 * reply carried none.
 */
public class Pagination implements Serializable {
    public int current;
    public boolean last = true;
}
