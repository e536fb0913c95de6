/*
 * Holds one link's id, answer id and task_to value as package-visible fields, and provides a
 * static helper that deletes the current user's temporary link rows for one record type. Temporary
 * links are rows whose record-id column is negative. The helper picks the table and column from a
 * type code, builds the where clause, and binds login and domain last.
 */
package com.evvivio.webtop.drm;

import com.evvivio.webtop.Environment;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class Link {

    String link_id;
    String answer_id;
    String task_to;

    Link(String link_id, String answer_id, String task_to) {
        this.link_id = link_id;
        this.answer_id = answer_id;
        this.task_to = task_to;
    }

    /**
     * Deletes the current user's temporary links (stored with negative ids) for the given record type
     * @param type record type code
     * @param id record id whose temporary links are deleted; if null, all temporary links except -1 are deleted
     * @param env Environment
     * @return true if the delete was executed
     */
    public static boolean clearEditTempLink(String type, String id, Environment env) {

        Connection con = null;
        PreparedStatement stmt = null;

        boolean success = false;

        try {

            con = env.getWebTopDomain().getConnection();

            String table = "";
            String column = "";

            // Maps the type code to the link table and its record-id column; an unknown code
            // leaves both empty, so the statement fails and the method returns false.
            if (type.equals("D_A")) {

                table = "drm_generic_documents_attachments_link";
                column = "generic_document_id";

            } else if (type.equals("D")) {

                table = "drm_generic_documents_link";
                column = "generic_document_id";

            } else if (type.equals("V")) {

                table = "drm_report_visit_adddocuments_link";
                column = "visit_id";

            } else if (type.equals("E")) {

                table = "drm_expense_note_row_documents_link";
                column = "expense_id";

            } else if (type.equals("C")) {

                table = "drm_documents_link";
                column = "request_id";

            } else if (type.equals("O")) {

                table = "drm_workorder_adddocuments_link";
                column = "workorder_id";

            } else if (type.equals("R")) {

                table = "drm_report_adddocuments_link";
                column = "report_id";

            } else if (type.equals("EG")) {

                table = "drm_expense_note_adddocuments_link";
                column = "expense_id";

            }

            String where_id = column + "<0 and " + column+"!=-1";
            Long temp_id = null;

            if(id!=null){
                
                where_id=column+"=?";
                // A temporary link is stored under the negated record id, so id "42" deletes rows
                // with -42; a non-numeric id throws NumberFormatException, which is caught and
                // gives false.
                temp_id = -Long.parseLong(id.trim());
                
            }
            
            String query = "delete from " + table + " where " + where_id + " and login=? and iddomain=?";
            stmt = con.prepareStatement(query);
            // Placeholder positions shift with the optional id: with an id, login is 2 and domain
            // is 3; without one, login is 1 and domain is 2.
            int idx = 1;
            if (temp_id != null) {
                stmt.setLong(idx++, temp_id);
            }
            stmt.setString(idx++, String.valueOf(env.getUserProfile().getUser()));
            stmt.setString(idx, String.valueOf(env.getUserProfile().getIDDomain()));
            stmt.execute();

            stmt.close();
            
            // True means the delete ran without error, even if it removed no rows.
            success=true;

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ex) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex) {
                }
            }
        }
        
        return success;
    }
}
