/*
 * Looks up a user's vfs_du rows within one domain whose idpath starts with a given prefix, sorted
 * by idpath, and maps each row to an OVfsDu.
 */
package com.evvivio.webtop.vfs.dal;

import com.evvivio.commons.db.RSUtils;
import com.evvivio.commons.db.StatementUtils;
import com.evvivio.webtop.vfs.bol.OVfsDu;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

public class VfsDuDb {
    
	public static ArrayList<OVfsDu> selectChildrenByDomainUserPath(Connection con, String domainId, String userId, String idpath) throws Exception {
		PreparedStatement stmt = null;
        
        try {
        	String sql="SELECT vfsdu.* FROM vfs_du AS vfsdu WHERE (vfsdu.iddomain = ?) AND (vfsdu.login = ?) AND (vfsdu.idpath LIKE ? ESCAPE '!') ORDER BY vfsdu.idpath ASC";
	    	
            stmt = con.prepareStatement(sql);
            StatementUtils.setString(stmt, 1, domainId);
            StatementUtils.setString(stmt, 2, userId);
            // The prefix is escaped so !, % and _ in it match literally, then % is appended: 0,a_b
            // becomes 0,a!_b%.
            StatementUtils.setString(stmt, 3,escapeLike(idpath)+"%");
            return RSUtils.toBeanList(stmt.executeQuery(), OVfsDu.class);
            
        } catch(SQLException ex) {
            throw ex;
            
        } finally {
            StatementUtils.closeQuietly(stmt);
        }
	}
	
	private static String escapeLike(String s) {
		if (s == null) return null;
		// ! is doubled first so the escapes added for % and _ are not themselves doubled; null
		// stays null.
		return s.replace("!", "!!").replace("%", "!%").replace("_", "!_");
	}
    
}
