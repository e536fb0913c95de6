/*
 * Carries one query result as public fields: a list of items, a separate total count, and optional
 * field and grid-column metadata, set through the constructors or directly.
 */
package com.evvivio.webtop.newsletter.dal;

import com.evvivio.commons.web.json.extjs.ExtFieldMeta;
import com.evvivio.commons.web.json.extjs.ExtGridColumnMeta;

import java.util.ArrayList;

public class DbResult<T>
{
    public ArrayList<T> items = null;
    /**
     * Stored apart from items, so it can report a number other than the list size.
     */
    public int totalCount;
    
    public ArrayList<ExtFieldMeta> fieldsMeta = null;
    public ArrayList<ExtGridColumnMeta> columnsMeta = null;
    

    public DbResult()
    {
    }
    public DbResult(ArrayList<T> items, int totalCount)
    {
        this.items = items;
        this.totalCount = totalCount;
    }
    public DbResult(ArrayList<T> items, int totalCount, ArrayList<ExtFieldMeta> fieldsMeta, ArrayList<ExtGridColumnMeta> columnsMeta)
    {
        this.items = items;
        this.totalCount = totalCount;
        this.fieldsMeta = fieldsMeta;
        this.columnsMeta = columnsMeta;
    }

}
