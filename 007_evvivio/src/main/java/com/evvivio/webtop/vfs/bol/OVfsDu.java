/*
 * Holds one vfs_du row's domain, login, path and status, read by column name from the ResultSet's
 * current row through RSUtils.
 */
package com.evvivio.webtop.vfs.bol;

import com.evvivio.commons.db.RSUtils;

import java.sql.ResultSet;

public class OVfsDu {
    public String iddomain;
    public String login;
    public String idpath;
    public String status;
    
    public OVfsDu(ResultSet rs) throws Exception {
        iddomain = RSUtils.getString(rs, "iddomain");
        login = RSUtils.getString(rs, "login");
        idpath = RSUtils.getString(rs, "idpath");
        status = RSUtils.getString(rs, "status");
    }
}
