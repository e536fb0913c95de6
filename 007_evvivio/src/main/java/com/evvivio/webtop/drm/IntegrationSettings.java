/*
 * Reads and writes per-domain integration flags kept in one settings table per service type, which
 * is chosen by a one-letter code. Each method opens its own connection from the environment's
 * domain and scopes every statement to the current user's domain id. setIntegrationSetting first
 * reads a probe column through getIntegrationSettings. It then passes the result to
 * updateIntegrationSettings, which inserts a row when the result is empty and updates it
 * otherwise. getQueryIntegration reads the tracking flag of six service types and turns each
 * disabled or missing one into an extra SQL condition for a caller's where clause.
 */
package com.evvivio.webtop.drm;

import com.evvivio.webtop.Environment;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.PreparedStatement;

public class IntegrationSettings {

    /**
     * Column names shared by the settings tables, usable as the integration_type argument of
     * getIntegrationSettings.
     */
    public static final String INTEGRATE_TRACKING = "integrate_tracking";
    public static final String INTEGRATE_MAIL = "integrate_mail";
    public static final String INTEGRATE_CLOUD = "integrate_cloud";
    public static final String INTEGRATE_CALENDAR = "integrate_calendar";
    public static final String INTEGRATE_TASK = "integrate_task";

    /**
     * Returns the value of the column named by integration_type from the current domain's settings
     * row. The result is "" when the domain has no row or when any step throws. That includes an
     * unrecognized service_type, which leaves the table name empty so the SQL cannot run. A SQL
     * NULL in the column comes back as null from getString.
     */
    public static String getIntegrationSettings(String service_type, String integration_type, Environment env) {
        Connection con = null;
        PreparedStatement stmt = null;
        String setting = "";
        ResultSet rset = null;

        try {

            con = env.getWebTopDomain().getConnection();
            String table = "";

            // Maps the one-letter service code to its settings table; any other code leaves table
            // empty.
            if (service_type.equals("D")) {

                table = " drm_generic_documents_settings";

            } else if (service_type.equals("V")) {

                table = " drm_report_visit_settings";

            } else if (service_type.equals("E")) {

                table = " drm_expense_note_settings";

            } else if (service_type.equals("R")) {

                table = " drm_report_int_settings";

            } else if (service_type.equals("O")) {

                table = " drm_workorder_settings";

            } else if (service_type.equals("C")) {

                table = " drm_requests_settings";

            } else if (service_type.equals("T")) {

                table = " drm_timetable_settings";
                
            } else if (service_type.equals("I")) {
                
                table = " drm_register_visit_settings";
                
            }

            // integration_type is spliced in as the column name and read back by that same name,
            // so it must be a real column of the chosen table, e.g. "integrate_tracking"; only the
            // domain id is bound as a parameter.
            String query = "select " + integration_type + " from " + table + " where iddomain=?";
            stmt = con.prepareStatement(query);
            stmt.setString(1, String.valueOf(env.getUserProfile().getIDDomain()));
            rset = stmt.executeQuery();
            // Only the first row is read; if the domain has several rows, the rest are ignored.
            if (rset.next()) {
                setting = rset.getString(integration_type);
            }

        } catch (Exception ex) {
            // Failures are only logged, so callers cannot tell a read error from a missing row:
            // both yield "".
            ex.printStackTrace();
        } finally {
            if (rset != null) {
                try {
                    rset.close();
                } catch (Exception ex) {
                }
            }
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

        return setting;
    }

    /**
     * Writes the integration flags of one service type for the current domain. An empty setting
     * means no row exists yet and an INSERT is built; anything else means an UPDATE of the
     * existing row. Each service type writes its own subset of columns, and parameters it does not
     * use are ignored, e.g. type "T" writes only integrate_calendar.
     */
    public static void updateIntegrationSettings(String service_type, String setting, String integrate_tracking, String integrate_mail, String integrate_cloud, String integrate_calendar, String integrate_task, String all_visible, Environment env) {
        Connection con = null;
        PreparedStatement stmt = null;

        try {

            con = env.getWebTopDomain().getConnection();
            // Same code-to-table mapping as in getIntegrationSettings; here an unmapped code makes
            // the statement fail, and that failure is rethrown.
            String table = "";

            if (service_type.equals("D")) {

                table = " drm_generic_documents_settings";

            } else if (service_type.equals("V")) {

                table = " drm_report_visit_settings";

            } else if (service_type.equals("E")) {

                table = " drm_expense_note_settings";

            } else if (service_type.equals("R")) {

                table = " drm_report_int_settings";

            } else if (service_type.equals("O")) {

                table = " drm_workorder_settings";

            } else if (service_type.equals("C")) {

                table = " drm_requests_settings";

            } else if (service_type.equals("T")) {

                table = " drm_timetable_settings";
                
            } else if (service_type.equals("I")) {
                
                table = " drm_register_visit_settings";
                
            }

            String domain = String.valueOf(env.getUserProfile().getIDDomain());
            String query;
            String[] values;

            // Starts from the default column list (tracking, mail, cloud), which D and R use as
            // is; the ifs below replace query and values together for C, V, T, O, E and I.
            // Placeholders and the values array must stay in the same order, because they are
            // bound by position further down.
            if (setting.equals("")) {
                query = "insert into " + table + " (integrate_tracking,integrate_mail,integrate_cloud,iddomain) values (?,?,?,?)";
                values = new String[]{integrate_tracking, integrate_mail, integrate_cloud, domain};
                if (service_type.equals("C")) {
                    query = "insert into " + table + " (integrate_mail,integrate_cloud,integrate_calendar,iddomain) values (?,?,?,?)";
                    values = new String[]{integrate_mail, integrate_cloud, integrate_calendar, domain};
                }
                if (service_type.equals("V")) {
                    query = "insert into " + table + " (integrate_mail,integrate_cloud,integrate_calendar,all_visible,iddomain) values (?,?,?,?,?)";
                    values = new String[]{integrate_mail, integrate_cloud, integrate_calendar, all_visible, domain};
                }
                if (service_type.equals("T")) {
                    query = "insert into " + table + " (integrate_calendar,iddomain) values (?,?)";
                    values = new String[]{integrate_calendar, domain};
                }
                if (service_type.equals("O")) {
                    query = "insert into " + table + " (integrate_tracking,integrate_mail,integrate_cloud,integrate_task,iddomain) values (?,?,?,?,?)";
                    values = new String[]{integrate_tracking, integrate_mail, integrate_cloud, integrate_task, domain};
                }
                if (service_type.equals("E")) {
                    query = "insert into " + table + " (integrate_tracking,integrate_mail,integrate_cloud,integrate_calendar,iddomain) values (?,?,?,?,?)";
                    values = new String[]{integrate_tracking, integrate_mail, integrate_cloud, integrate_calendar, domain};
                }
                
                 if (service_type.equals("I")) {
                    query = "insert into " + table + " (integrate_tracking,integrate_mail,iddomain) values (?,?,?)";
                    values = new String[]{integrate_tracking, integrate_mail, domain};
                }
            } else {
                // Same per-type column sets as the insert branch, with iddomain moved into the
                // where clause as the last parameter.
                query = "update " + table + " set integrate_tracking=?,integrate_mail=?,integrate_cloud=? where iddomain=? ";
                values = new String[]{integrate_tracking, integrate_mail, integrate_cloud, domain};
                if (service_type.equals("C")) {
                    query = "update " + table + " set integrate_mail=?,integrate_cloud=?,integrate_calendar=? where iddomain=? ";
                    values = new String[]{integrate_mail, integrate_cloud, integrate_calendar, domain};
                }
                if (service_type.equals("V")) {
                    query = "update " + table + " set integrate_mail=?,integrate_cloud=?,integrate_calendar=?,all_visible=? where iddomain=? ";
                    values = new String[]{integrate_mail, integrate_cloud, integrate_calendar, all_visible, domain};
                }
                if (service_type.equals("T")) {
                    query = "update " + table + " set integrate_calendar=? where iddomain=?";
                    values = new String[]{integrate_calendar, domain};
                }
                if (service_type.equals("O")) {
                    query = "update " + table + " set integrate_tracking=?,integrate_mail=?,integrate_cloud=?,integrate_task=? where iddomain=? ";
                    values = new String[]{integrate_tracking, integrate_mail, integrate_cloud, integrate_task, domain};
                }
                if (service_type.equals("E")) {
                    query = "update " + table + " set integrate_tracking=?,integrate_mail=?,integrate_cloud=?,integrate_calendar=? where iddomain=? ";
                    values = new String[]{integrate_tracking, integrate_mail, integrate_cloud, integrate_calendar, domain};
                }
                
                if (service_type.equals("I")) {
                    query = "update " + table + " set integrate_tracking=?,integrate_mail=? where iddomain=? ";
                    values = new String[]{integrate_tracking, integrate_mail, domain};
                }
            }

            stmt = con.prepareStatement(query);
            // Binds values[i] to placeholder i+1, so for "V" the five values fill mail, cloud,
            // calendar, all_visible and iddomain in that order.
            for (int i = 0; i < values.length; i++) {
                stmt.setString(i + 1, values[i]);
            }
            stmt.execute();
            // The finally block closes the statement again to cover failures before this point;
            // under JDBC, closing an already closed statement has no effect.
            stmt.close();

        } catch (Exception exc) {
            // A failed write is passed on to the caller.
            exc.printStackTrace();
            throw new RuntimeException(exc);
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
    }

    /**
     * Decides between insert and update by reading one column that every insert for this service
     * type fills: integrate_calendar for "T", integrate_mail for "I" and integrate_cloud for the
     * rest. An empty result (no row, or a failed read) leads to an insert; any stored value leads
     * to an update.
     */
    public static void setIntegrationSetting(String service_type, String integrate_tracking, String integrate_mail, String integrate_cloud, String integrate_calendar, String integrate_task, String all_visible, Environment env) {
        String setting_tracking = "";
        if (service_type.equals("T")) {
            setting_tracking = getIntegrationSettings(service_type, "integrate_calendar", env);
        } else if(service_type.equals("I")){
            setting_tracking = getIntegrationSettings(service_type, "integrate_mail", env);
        } else {
            setting_tracking = getIntegrationSettings(service_type, "integrate_cloud", env);
        }
        updateIntegrationSettings(service_type, setting_tracking, integrate_tracking, integrate_mail, integrate_cloud, integrate_calendar, integrate_task, all_visible, env);
    }

    public static String getQueryIntegration(Environment env) {
        String query = "";
        String generic_document_tracking = IntegrationSettings.getIntegrationSettings("D", "integrate_tracking", env);
        if (generic_document_tracking != null) {
            if (generic_document_tracking.equals("") || generic_document_tracking.equals("false")) {
                query = query + " and fromgenericdocuments is null ";
            }
        }

        String report_visit_tracking = IntegrationSettings.getIntegrationSettings("V", "integrate_tracking", env);
        if (report_visit_tracking != null) {
            if (report_visit_tracking.equals("") || report_visit_tracking.equals("false")) {
                query = query + " and fromvisit is null ";
            }
        }

        String workorder_tracking = IntegrationSettings.getIntegrationSettings("O", "integrate_tracking", env);
        if (workorder_tracking != null) {
            if (workorder_tracking.equals("") || workorder_tracking.equals("false")) {
                query = query + " and fromworkorder is null ";
            }
        }

        String report_tracking = IntegrationSettings.getIntegrationSettings("R", "integrate_tracking", env);
        if (report_tracking != null) {
            if (report_tracking.equals("") || report_tracking.equals("false")) {
                query = query + " and fromreport is null ";
            }
        }
        
        String expensenote_tracking = IntegrationSettings.getIntegrationSettings("E", "integrate_tracking", env);
        if (expensenote_tracking != null) {
            if (expensenote_tracking.equals("") || expensenote_tracking.equals("false")) {
                query = query + " and fromexpense is null ";
            }
        }
        
        String register_visit_tracking = IntegrationSettings.getIntegrationSettings("I", "integrate_tracking", env);
        if (register_visit_tracking != null) {
            if (register_visit_tracking.equals("") || register_visit_tracking.equals("false")) {
                query = query + " and fromregister_visit is null ";
            }
        }
        // Returns "" when every checked service has tracking enabled, so appending it leaves the
        // caller's where clause unchanged.
        return query;
    }

}
