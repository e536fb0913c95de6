/*
 * Copies the current user's calendar events for a date range into drm_timetable_movements, then
 * rebuilds that user's per-day rows in drm_timetable_attendancesheet_temp from those movements.
 * importEvents deletes the user's movements in the range and then inserts matching events three
 * times, tagged RA, CO and CH. routineTabTampone clears the temp rows. When fixed_hours is "0" it
 * walks the days, sums the movements per day and category, splits the hours into worked, permit,
 * extra, holiday and sickness columns, and can store a weekly total in drm_residue. Otherwise
 * routineOreFisse writes fixed daily hours instead. Writes go through the caller's Connection, and
 * temp rows are keyed by user, week group and day label.
 */
package com.evvivio.webtop.drm_timetable.reports;

import com.evvivio.commons.db.StatementUtils;
import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.drm_timetable.utils.DateTime;
import com.evvivio.webtop.drm_timetable.utils.Utils;
import com.evvivio.webtop.drm_timetable.utils.Validator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Only static methods, with no fields, so every call receives its connections and date range as
 * parameters.
 */
public class Commesse {
    
    /**
     * Replaces the current user's movements between dt_inizio and dt_fine by deleting first and
     * then inserting the report, activity and call categories, in that order.
     */
    public static void importEvents(WebTopApp wta, Environment env, Connection con, Date dt_inizio, Date dt_fine, Integer ftickets, String fnote, String category_vacations, String category_sickness, String category_permits, String category_calls, String category_activities, String category_reports, String working_hours) {
        // A failure in any step is printed to standard output and not rethrown, so the caller sees
        // no error, and rows written before the failure are not undone here.
        try {
            // Deleting before inserting keeps a re-run over the same range from duplicating that
            // user's movements.
            deleteMovimenti(env, con, dt_inizio, dt_fine);
            // Each call runs its own event query and inserts independently, so an event whose
            // activity_id appears in two of the lists becomes two movements with different codes.
            insertMovimenti(wta, env, con, dt_inizio, dt_fine, category_reports, "RA");
            insertMovimenti(wta, env, con, dt_inizio, dt_fine, category_activities, "CO");
            insertMovimenti(wta, env, con, dt_inizio, dt_fine, category_calls, "CH");
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }
    
    /**
     * Inserts one summary row into the temp table: the day column holds a label built from
     * working_hours, h_extra_1 holds working_hours and h_extra_2 holds tot_sett minus
     * working_hours. For working_hours "40" and tot_sett 43.5 the row is ">40h st", 40 and 3.5. A
     * working_hours value that does not parse as a double throws NumberFormatException before the
     * insert runs.
     */
    public static void routineTotSett(Connection con, PreparedStatement stmt, String user_id, int group_id, double tot_sett, String username, String working_hours) throws Exception {
        String sql = "";
        
        try {
            sql = "INSERT INTO drm_timetable_attendancesheet_temp (user_id, group_id, day, h_extra_1, h_extra_2, username) VALUES (?,?,?,?,?,?)";
            stmt = con.prepareStatement(sql);

            StatementUtils.setString(stmt, 1, user_id);
            StatementUtils.setInt(stmt, 2, group_id);
            StatementUtils.setString(stmt, 3, ">" + working_hours + "h st");
            StatementUtils.setDouble(stmt, 4, Double.parseDouble(working_hours));
            // The difference is not clamped, so a tot_sett below working_hours stores a negative
            // h_extra_2.
            StatementUtils.setDouble(stmt, 5, tot_sett - Double.parseDouble(working_hours));
            StatementUtils.setString(stmt, 6, username);
            stmt.execute();
            
        } catch (Exception ex) {
            throw ex;
        }
    }
    
    /**
     * Reads the current user's events in [dt_inizio, dt_fine] that are not private and whose
     * status is not 'D' from the main application connection, and copies each one into
     * drm_timetable_movements on con, tagged with tipo_movimento. category is a comma-separated
     * list of activity ids that are bound as query parameters, so its element count sets the
     * number of placeholders. con_wt is obtained and closed here. con belongs to the caller and
     * stays open.
     */
    public static void insertMovimenti(WebTopApp wta, Environment env, Connection con, Date dt_inizio, Date dt_fine, String category, String tipo_movimento) throws Exception {
        String sql = "";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt_select = null;
        Connection con_wt = null;
        // Used to turn the event's duration into an hours:minutes:seconds time value for the
        // duration column.
        SimpleDateFormat time_format = new SimpleDateFormat("HH:mm:ss");
        String activity_in = "";
        // A null category throws NullPointerException here, before any query runs. An empty string
        // splits into one empty element, which still gives one placeholder.
        String[] category_split = category.split(",");
        
        
        // Builds one "?," per element, so "a,b,c" gives "?,?,?," before the trailing comma is cut.
        // A category made only of commas splits into no elements, and the substring call then
        // throws StringIndexOutOfBoundsException.
        for (String el: category_split) {
            activity_in += "?,";
        }
        activity_in = activity_in.substring(0, activity_in.length() - 1);
        
        try {
            // The event query runs on the main application connection, not on con, which is why
            // con_wt gets its own close in the finally block.
            con_wt = wta.getMainConnection();
	    // The LEFT JOIN keeps events with no customer and gives them a null CustomerDescription.
	    // The INNER JOIN on event_by = login drops events without a matching user and supplies the
	    // username copied into each movement.
	    sql = "SELECT events.*,customer.description as CustomerDescription, users.username FROM Events LEFT JOIN Customer ON events.customer_id=Customer.customer_id INNER JOIN users ON events.event_by = users.login WHERE (event_date >= ? AND event_date <= ?) AND event_by = ? AND (private is null or private <> 'Y') AND status <> 'D' AND ";
            
            // For CO, an event with readonly='Y' qualifies whatever its activity, and an event
            // with a null readonly needs an activity in the list. For RA and CH, events whose
            // readonly is 'Y' are excluded and the activity must be in the list.
            if (tipo_movimento.equals("CO"))
                sql += "(readonly='Y' OR (readonly is null AND (activity_id in (" + activity_in + ")))) ";
            else
                sql += "(readonly is null or readonly <> 'Y') AND activity_id in (" + activity_in + ") ";
            
            // Ordering by event_date fixes the order in which movements are inserted.
            sql += "ORDER BY event_date";
            stmt = con_wt.prepareStatement(sql);
            // Placeholder order must follow the SQL: the two dates, then the user, then the
            // category values from index 4 onward, in list order.
            StatementUtils.setDate(stmt, 1, dt_inizio);
            StatementUtils.setDate(stmt, 2, dt_fine);
            StatementUtils.setString(stmt, 3, env.getUserProfile().getUser());
            int i = 4;
            for (String element : category_split) {
                StatementUtils.setString(stmt, i++, element);
            }
            rs = stmt.executeQuery();
            // The select statement is moved to stmt_select so that stmt can hold each insert, and
            // the finally block closes both.
            stmt_select = stmt;
            stmt = null;
            while (rs.next()){
                int minuti = 0;
                sql = "INSERT INTO drm_timetable_movements(type_movement, user_id, date_from, date_to, duration, description, reference, state, category, n_report, username ) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
                // Each row prepares a fresh insert after closing the previous one, so at most one
                // insert statement is open at a time.
                if (stmt != null) stmt.close();
                stmt = con.prepareStatement(sql);
                StatementUtils.setString(stmt, 1, tipo_movimento);
                StatementUtils.setString(stmt, 2, rs.getString("event_by"));
                StatementUtils.setTimestamp(stmt, 3, rs.getTimestamp("fromtime"));
                StatementUtils.setTimestamp(stmt, 4, rs.getTimestamp("totime"));
                // The duration is split into whole hours and leftover minutes. For example, 135
                // minutes gives ore 2 and minuti 15, which is parsed as the time 2:15:00.
                minuti = DateTime.minutesDiff(rs.getTimestamp("fromtime"), rs.getTimestamp("totime"));
                int ore = minuti/60;
                minuti =  minuti - (ore*60);
                StatementUtils.setTime(stmt, 5, time_format.parse(ore + ":" + minuti + ":00"));
                StatementUtils.setString(stmt, 6, rs.getString("description"));
                StatementUtils.setString(stmt, 7, rs.getString("CustomerDescription"));
                // state is written as an empty string for every imported movement.
                StatementUtils.setString(stmt, 8, "");
                StatementUtils.setString(stmt, 9, rs.getString("activity_id"));
                StatementUtils.setString(stmt, 9, rs.getString("activity_id"));
                // The event's report_id becomes n_report.
                StatementUtils.setString(stmt, 10, rs.getString("report_id"));
            	StatementUtils.setString(stmt, 11, rs.getString("username"));
                stmt.execute();
            }
        } catch (Exception ex) {
            // Errors are rethrown; rows inserted before a failure stay in place.
            throw ex;
        } finally {
            // Resources are closed in this order: result set, last insert, select, then the main
            // connection. Close errors are ignored so they cannot replace an exception thrown from
            // the try.
            if (rs != null) {try { rs.close(); } catch (SQLException ex) { }}
            if (stmt != null) {try { stmt.close(); } catch (SQLException ex) { }}
            if (stmt_select != null) {try { stmt_select.close(); } catch (SQLException ex) { }}
            if (con_wt != null) {try { con_wt.close(); } catch (SQLException ex) { }}
        }
    }
    
    /**
     * Deletes the current user's movements whose date_from falls on or after dt_inizio and before
     * the day after dt_fine.
     */
    public static void deleteMovimenti(Environment env, Connection con, Date dt_inizio, Date dt_fine) throws Exception {
        String sql = "";
        PreparedStatement stmt = null;
        Calendar cal = Calendar.getInstance();

        try {
            // Moving the upper bound one day forward and comparing with < keeps movements timed
            // during dt_fine's own day inside the range when dt_fine is at midnight. For example,
            // an end of day 31 gives a bound of day 1 of the next month.
            cal.setTime(dt_fine);
            cal.add(Calendar.DATE, 1);
            dt_fine = cal.getTime();
            sql = "DELETE FROM drm_timetable_movements WHERE user_id = ? AND (date_from >= ? AND date_from < ?)";
            stmt = con.prepareStatement(sql);
            StatementUtils.setString(stmt, 1, env.getUserProfile().getUser());
            StatementUtils.setDate(stmt, 2, dt_inizio);
            StatementUtils.setDate(stmt, 3, dt_fine);
            stmt.execute();
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (stmt != null) {try { stmt.close(); } catch (SQLException ex) { }}
        }
    }
    
    /**
     * Removes every temp row of user_id across all groups and days, so routineTabTampone starts
     * from an empty table. stmt is only reused as a local variable here, and the caller's
     * reference does not change.
     */
    private static void deleteTemp(Connection con, PreparedStatement stmt, String user_id) throws Exception {
        String sql = "";

        try {
            sql = "DELETE FROM drm_timetable_attendancesheet_temp WHERE user_id=?";
            stmt = con.prepareStatement(sql);
            StatementUtils.setString(stmt, 1, user_id);
            stmt.execute();
            stmt.close();
            
        } catch (Exception ex) {
            throw ex;
        }
    }
    
    /**
     * Removes every drm_residue row of user_id for all months and years, so a following
     * insertResidui leaves that user with a single residue row.
     */
    private static void deleteResidui(Connection con, PreparedStatement stmt, String user_id) throws Exception {
        String sql = "";

        try {
            sql = "DELETE FROM drm_residue WHERE user_id=?";
            stmt = con.prepareStatement(sql);
            StatementUtils.setString(stmt, 1, user_id);
            stmt.execute();
            stmt.close();
            
        } catch (Exception ex) {
            throw ex;
        }
    }
    
    /**
     * Returns an open result set holding the user's residue for one month and year.
     * closeOnCompletion makes the statement close when the caller closes the result set, so
     * closing it is the caller's job.
     */
    private static ResultSet selectResidui(Connection con, PreparedStatement stmt, String user_id, int year, int month) throws Exception {
        String sql = "";
        ResultSet rs = null;

        try {
            sql = "SELECT * FROM drm_residue WHERE user_id=? AND month=? AND year=?";
            stmt = con.prepareStatement(sql);
            StatementUtils.setString(stmt, 1, user_id);
            StatementUtils.setInt(stmt, 2, month);
            StatementUtils.setInt(stmt, 3, year);
            rs = stmt.executeQuery();
            stmt.closeOnCompletion();
            
            return rs;
            
        } catch (Exception ex) {
            throw ex;
        }
    }
    
    /**
     * Matches festivities on day and month only, with no year, so a stored row applies to that
     * date in every year.
     */
    private static ResultSet selectFestivita(Connection con, PreparedStatement stmt, int day, int month) throws Exception {
        String sql = "";
        ResultSet rs = null;

        try {
            sql = "SELECT * FROM drm_timetable_festivity WHERE day=? AND month=?";
            stmt = con.prepareStatement(sql);
            StatementUtils.setInt(stmt, 1, day);
            StatementUtils.setInt(stmt, 2, month);
            rs = stmt.executeQuery();
            stmt.closeOnCompletion();
            
            return rs;
            
        } catch (Exception ex) {
            throw ex;
        } finally {
            // Returning from finally discards any exception raised by the query, so a failure
            // reaches the caller as a null result set instead of an exception.
            return rs;
        }
    }
    
    /**
     * Groups the user's movements between the two timestamps by day of month and category,
     * returning the summed hour parts as Ore and the summed minute parts as Minuti. Minutes are
     * not carried into hours, so 1:40 and 0:50 give Ore 1 and Minuti 90. The caller passes the
     * bounds of a single day, so each row is one category of that day.
     */
    private static ResultSet selectMovimenti(Connection con, PreparedStatement stmt, String user_id, Date dt_inizio, Date dt_fine) throws Exception {
        String sql = "";
        ResultSet rs = null;

        try {
            sql = "SELECT EXTRACT(day from date_from) AS Giorno, category, Sum(EXTRACT(hour from duration)) AS Ore, Sum(EXTRACT(minute from duration)) AS Minuti From drm_timetable_movements WHERE user_id = ? AND (date_from >= ? AND date_from <= ?) GROUP BY EXTRACT(day from date_from), category ORDER BY EXTRACT(day from date_from), category";
            stmt = con.prepareStatement(sql);
            StatementUtils.setString(stmt, 1, user_id);
            StatementUtils.setTimestamp(stmt, 2, dt_inizio);
            StatementUtils.setTimestamp(stmt, 3, dt_fine);
            rs = stmt.executeQuery();
            stmt.closeOnCompletion();
            
            return rs;
            
        } catch (Exception ex) {
            throw ex;
        } finally {
            // As in selectFestivita, returning from finally turns a query failure into a null
            // result set.
            return rs;
        }
    }

    /**
     * Writes a new row with only h_work set and every other hour and no_load at zero.
     * routineOreFisse uses it.
     */
    private static void insertTemp(Connection con, PreparedStatement stmt, String user_id, int grp, String day, double h_work, String username) throws Exception {
        insertTemp(con, stmt, user_id, grp, day, h_work, 0, 0, 0, 0, 0, 0, 0, 0, 0, true, username);
    }
    
    /**
     * Writes a row with only no_load set and every hour column at zero. insert chooses between
     * INSERT and UPDATE.
     */
    private static void insertTemp(Connection con, PreparedStatement stmt, String user_id, int grp, String day, int no_load, boolean insert, String username) throws Exception {
        insertTemp(con, stmt, user_id, grp, day, 0, 0, 0, 0, 0, 0, 0, 0, no_load, 0, insert, username);
    }
    
    /**
     * Writes the temp row keyed by user_id, grp and day. With insert true it adds a row; with
     * insert false it updates the row with that key. The UPDATE resets every column, so callers
     * must pass the complete set of values, not only the ones that changed. Parameters 1 to 14 are
     * shared by both statements.
     */
    private static void insertTemp(Connection con, PreparedStatement stmt, String user_id, int grp, String day, double h_work, double h_permits, double h_str_f1, double h_str_f2, double h_str_f3, double h_holidays, double h_disease, double h_total, int no_load, double h_reports, boolean insert, String username) throws Exception {
        String sql = "";

        try {
            if (insert)
                sql = "INSERT INTO drm_timetable_attendancesheet_temp (user_id,group_id,day,h_work,h_permits,h_extra_1,h_extra_2, h_extra_3,h_holidays,h_disease,h_total,no_load,h_reports,username) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            else
                sql = "UPDATE drm_timetable_attendancesheet_temp SET user_id=?, group_id=?, day=?, h_work=?, h_permits=?, h_extra_1=?, h_extra_2=?, h_extra_3=?, h_holidays=?, h_disease=?, h_total=?, no_load=?, h_reports=?, username=? WHERE user_id=? AND group_id=? AND day=?";
            stmt = con.prepareStatement(sql);

            StatementUtils.setString(stmt, 1, user_id);
            StatementUtils.setInt(stmt, 2, grp);
            StatementUtils.setString(stmt, 3, day);
            StatementUtils.setDouble(stmt, 4, h_work);
            StatementUtils.setDouble(stmt, 5, h_permits);
            StatementUtils.setDouble(stmt, 6, h_str_f1);
            StatementUtils.setDouble(stmt, 7, h_str_f2);
            StatementUtils.setDouble(stmt, 8, h_str_f3);
            StatementUtils.setDouble(stmt, 9, h_holidays);
            StatementUtils.setDouble(stmt, 10, h_disease);
            StatementUtils.setDouble(stmt, 11, h_total);
            StatementUtils.setInt(stmt, 12, no_load);
            StatementUtils.setDouble(stmt, 13, h_reports);
            StatementUtils.setString(stmt, 14, username);

            // Only the UPDATE has a WHERE clause, so the key is bound again as parameters 15 to
            // 17.
            if (!insert){
                StatementUtils.setString(stmt, 15, user_id);
                StatementUtils.setInt(stmt, 16, grp);
                StatementUtils.setString(stmt, 17, day);
            }
            stmt.execute();
            stmt.close();
        } catch (Exception ex) {
            throw ex;
        }
    }
    
    private static ResultSet selectTemp(Connection con, PreparedStatement stmt, String user_id, int grp, String day) throws Exception {
        String sql = "";
        ResultSet rs = null;

        try {
            sql = "SELECT * FROM drm_timetable_attendancesheet_temp WHERE user_id=? AND group_id=? AND day=?";
            stmt = con.prepareStatement(sql);
            StatementUtils.setString(stmt, 1, user_id);
            StatementUtils.setInt(stmt, 2, grp);
            StatementUtils.setString(stmt, 3, day);
            rs = stmt.executeQuery();
            stmt.closeOnCompletion();
            
            return rs;
            
        } catch (Exception ex) {
            throw ex;
        } finally {
            // A failed query again returns null instead of throwing.
            return rs;
        }
    }
    
    /**
     * Stores one residue for a month and year. routineTabTampone calls deleteResidui just before
     * it.
     */
    private static void insertResidui(Connection con, PreparedStatement stmt, String user_id, int month, int year, double residue) throws Exception {
        String sql = "";

        try {
            sql = "INSERT INTO drm_residue (user_id, month, year, residue) VALUES (?,?,?,?)";
            stmt = con.prepareStatement(sql);

            StatementUtils.setString(stmt, 1, user_id);
            StatementUtils.setInt(stmt, 2, month);
            StatementUtils.setInt(stmt, 3, year);
            StatementUtils.setDouble(stmt, 4, residue);
            stmt.execute();
            stmt.close();
            
        } catch (Exception ex) {
            throw ex;
        }
    }
    
    /**
     * Returns h_rapportino unchanged unless category is in the comma-separated category_reports.
     * If it is, the result is the previous value plus ore and min, in a form where the two digits
     * after the point are minutes. For example, a previous value of 1.30 with ore 2 and min 45
     * gives ore 3 and min 75, then ore 4 and min 15, so the result is 4.15.
     */
    private static double calcoloHRapportini(String category_reports, String category, double min, double ore, double h_rapportino) throws Exception {
        double h_rapp = 0;
        
        h_rapp = h_rapportino;
        
        // The previous value is split into an integer part, added to ore, and a fractional part
        // of hundredths, added to min as minutes; minutes over 59 carry into ore.
        ore += (int)h_rapportino;
        min += Math.round((h_rapportino-(int)h_rapportino)*100);
        ore += (int)(min / 60);
        min = min % 60;
        
        try {
            String[] cat_rep = category_reports.split(",");
            
            for (String el: cat_rep) {
                if (category.equals(el)) {
                    if (min == 60)
                        h_rapp = ore + 1; 
                    else
                        h_rapp = ore + (min / 100);
                }
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            return h_rapp;
        }
    }
    
    /**
     * Adds h_str_f1 to the weekly total, reading its fraction as decimal hours and rounding it
     * down to whole half hours. For example, 2.75 gives 45 minutes and adds 2.5, while 2.40 gives
     * 24 minutes and adds 2. Zero leaves the total unchanged, and an exception also returns
     * tot_sett unchanged.
     */
    private static double calcoloHTotSett(double h_str_f1, double tot_sett) throws Exception {
        double tot = tot_sett;
        
        try {
            if (h_str_f1 != 0) {
                double ore_temp = (int)h_str_f1;
                double min_temp = Utils.roundToDecimals((h_str_f1 - ore_temp), 2);
                min_temp *= 60;

                // min_temp/30 counts the whole half hours. Halving that count carries full hours
                // into ore_temp, and the remainder test below keeps one leftover half hour as 0.5.
                ore_temp += (int)(min_temp/30) / 2;

                if ((((double)(int)(min_temp/30))/2 - (double)((int)(min_temp/30) / 2)) > 0)
                    min_temp = 0.5;
                else
                    min_temp = 0;

                tot = tot_sett + ore_temp + min_temp;
            }
        } catch (Exception ex) {
        } finally {
            return tot;
        }
    }
    
    /**
     * Rebuilds the current user's temp rows for the range. With fixed_hours "0" the rows are
     * computed from movements, and the weekly total starts from the previous month's residue. Any
     * other value is passed to routineOreFisse as the daily hours. A null fixed_hours throws
     * NullPointerException after the temp rows are deleted.
     */
    public static void routineTabTampone(Environment env, Connection con, Date dt_inizio, Date dt_fine, String category_vacations, String category_sickness, String category_permits, String category_reports, String working_hours, String fixed_hours) throws Exception {
        ResultSet rs_parameter = null;
        ResultSet rs_festivity = null;
        ResultSet rs_residue = null;
        ResultSet rs_movimenti = null;
        ResultSet rs_drm_timetable_attendancesheet_temp = null;
        ResultSet rs_rapportini = null;
        PreparedStatement stmt = null;
        String sql = "";
        Calendar cal =  Calendar.getInstance();
        int grp = 0;
        // tot_sett accumulates the weekly extra hours through calcoloHTotSett. These variables
        // live across the whole loop, and only some of them are reset per day.
        double tot_sett = 0, h_permits = 0, h_work = 0, h_str_f1 = 0, h_str_sabato = 0, h_str_f2 = 0, h_str_f3 = 0, h_total = 0, h_tot = 0, h_disease = 0, h_holidays = 0;
        int no_load = 0, delta_giorni = 0;
        double h_reports = 0;
        boolean flag_inserimento = false, flag_new = false;
        SimpleDateFormat formatter_month = new SimpleDateFormat("MM");
        SimpleDateFormat formatter_year = new SimpleDateFormat("yyyy");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat formatter_date_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The day-of-month plus the abbreviated Italian weekday forms the day label that keys temp
        // rows.
        SimpleDateFormat formatter_day_in_week = new SimpleDateFormat("dd E", Locale.ITALIAN);
        SimpleDateFormat formatter_day_in_week_number = new SimpleDateFormat("F");
        SimpleDateFormat formatter_day_in_month = new SimpleDateFormat("dd");
        
        try {
            // The temp rows are cleared before either branch, so the table ends up holding only
            // rows from this run.
            deleteTemp(con, stmt, env.getUserProfile().getUser());
            if (fixed_hours.equals("0")) {
                //Reperimento residuo precedente
                int month = 0, year = 0;

                cal.setTime(dt_inizio);

                // The residue is read for the month before dt_inizio. January wraps to December of
                // the previous year, so month 1 of year N reads month 12 of year N-1.
                month = Integer.parseInt(formatter_month.format(dt_inizio));
                year = Integer.parseInt(formatter_year.format(dt_inizio));
                if (month == 1) {
                    month = 12;
                    year--;
                } else
                    month--;
                
                rs_residue = selectResidui(con, stmt, env.getUserProfile().getUser(), year, month);
             
                // Without a residue row, tot_sett stays 0.
                if (rs_residue.next())
                    tot_sett = rs_residue.getDouble("residue");
                
                //Inizio ciclo sui giorni tra la data inizio e la data di fine
                delta_giorni = DateTime.daysDiff(dt_inizio, dt_fine);
                
                // Day numbers run from 1 to the daysDiff count and are combined with dt_inizio's
                // year and month, so each iteration sets dt_inizio to day i of that month.
                for (int i = 1; i <= delta_giorni; i++) {
                    // The hour columns, no_load and flag_inserimento are reset per day. grp and
                    // tot_sett carry over from day to day.
                    h_reports = h_holidays = h_permits = h_work = h_str_f1 = h_str_f2 = h_str_f3 = h_disease = 0;
                    no_load = 0;
                    flag_inserimento = false;
                    
                    dt_inizio = formatter.parse(Integer.parseInt(formatter_year.format(dt_inizio)) + "-" + Integer.parseInt(formatter_month.format(dt_inizio)) + "-" + i);
                    cal.setTime(dt_inizio);
                    cal.setTime(formatter.parse(Integer.parseInt(formatter_year.format(dt_inizio)) + "-" +  Integer.parseInt(formatter_month.format(dt_inizio))+ "-" + i));
                    
                    // grp numbers the weeks, starting a new one at each Monday. Days before the
                    // first Monday keep group 0. tot_sett, including any residue loaded above,
                    // restarts at 0 on each Monday.
                    if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                        //calcolo nuove settimane
                        tot_sett = 0;
                        grp++;
                    }
                                      
                    rs_festivity = selectFestivita(con, stmt, Integer.parseInt(formatter_day_in_month.format(dt_inizio)), Integer.parseInt(formatter_month.format(dt_inizio)));
                    boolean festivo = rs_festivity.next();
               
                    // The bounds are the day's 00:00:00 and 23:59:59, so each movement row
                    // describes one category of this day.
                    rs_movimenti = selectMovimenti(con, stmt, env.getUserProfile().getUser(), formatter_date_time.parse(formatter_date_time.format(formatter_date_time.parse(formatter.format(dt_inizio) + " 00:00:00"))), formatter_date_time.parse(formatter_date_time.format(formatter_date_time.parse(formatter.format(dt_inizio) + " 23:59:59"))));
                    
                    // isBeforeFirst is false only when there are no rows. Such a day gets a single
                    // row carrying only no_load: 1 on a weekday that is not a festivity, and 0
                    // otherwise.
                    if (!rs_movimenti.isBeforeFirst()) {
                        cal.setTime(formatter.parse(Integer.parseInt(formatter_year.format(dt_inizio)) + "-" + Integer.parseInt(formatter_month.format(dt_inizio)) + "-" + i));
                        if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY && cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && !festivo)
                            no_load = 1;
                        else
                            no_load = 0;
                        
                        insertTemp(con, stmt, env.getUserProfile().getUser(), grp, formatter_day_in_week.format(formatter.parse(Integer.parseInt(formatter_year.format(dt_inizio)) + "-" + Integer.parseInt(formatter_month.format(dt_inizio))+ "-" + i)), no_load, true, env.getUserProfile().getDisplayName());
                    } else {
                        // The loop runs once per category of the day. Each pass reads the row
                        // written by the previous pass, if any, so values build up in a single
                        // temp row per day.
                        while (rs_movimenti.next()) {
                            rs_drm_timetable_attendancesheet_temp = selectTemp(con, stmt, env.getUserProfile().getUser(), grp, formatter_day_in_week.format(dt_inizio));
                            
                            flag_new = !rs_drm_timetable_attendancesheet_temp.next();
    
                            // Minuti can exceed 59, so it is split into whole hours h and a
                            // fraction of an hour m. Ore 1 with Minuti 90 gives h 1 and m 0.5,
                            // which is 2.5 hours for this category.
                            int h = (rs_movimenti.getInt("minuti")/60);
                            double m = (rs_movimenti.getInt("minuti") - (h*60));
                            m = m/60;
                            
                            // For a day already stored, h_tot also adds the saved worked and extra
                            // hours, so it is the day's running total across categories and not
                            // this category's hours alone.
                            if (flag_new)
                                h_tot = h + m + rs_movimenti.getInt("ore");
                            else
                                h_tot = rs_drm_timetable_attendancesheet_temp.getDouble("h_work") + rs_drm_timetable_attendancesheet_temp.getDouble("h_extra_1") + rs_drm_timetable_attendancesheet_temp.getDouble("h_extra_2") + rs_drm_timetable_attendancesheet_temp.getDouble("h_extra_3") + h + m + rs_movimenti.getInt("ore");

                            String category = Validator.IsNullString(rs_movimenti.getString("category")) ? "" : rs_movimenti.getString("category");

                            // Holiday and sickness hours add to the stored values, while permit
                            // hours replace h_permits with this category's hours.
                            if (category.equals(category_vacations)) {
                                //ASSENZA PER FERIE
                                h_holidays = (flag_new ? 0 : rs_drm_timetable_attendancesheet_temp.getDouble("h_holidays")) + rs_movimenti.getInt("ore") + h + m;
                            } else if (category.equals(category_sickness)) {
                                //MALATTIA
                                h_disease = (flag_new ? 0 : rs_drm_timetable_attendancesheet_temp.getDouble("h_disease")) + rs_movimenti.getInt("ore") + h + m;
                            } else if (category.equals(category_permits)) {
                                //PERMESSO
                                h_permits = rs_movimenti.getInt("ore") + h + m;
                            } else {
                                // On Saturday or Sunday all of h_tot goes to h_str_f1, stored as
                                // h_extra_1. On a weekday that is not a festivity, up to
                                // working_hours counts as h_work and the rest as h_str_f1:
                                // working_hours 8 with h_tot 9.5 gives 8 and 1.5. On a festivity,
                                // h_tot goes entirely to h_str_f1. A working_hours value that is
                                // not an integer throws NumberFormatException.
                                if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                                    h_str_f1 = h_tot;
                                } else
                                    if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                                        h_str_f1 = h_tot;
                                    } else {
                                        if (!festivo) {
                                            if (Integer.parseInt(working_hours) == 0) {
                                                if (h_tot > Integer.parseInt(working_hours)) {
                                                    h_work = Integer.parseInt(working_hours);
                                                    h_str_f1 = h_tot - Integer.parseInt(working_hours);
                                                } else
                                                    h_work = h_tot;
                                            } else {
                                                if (h_tot > Integer.parseInt(working_hours)) {
                                                    h_work = Integer.parseInt(working_hours);
                                                    h_str_f1 = h_tot - Integer.parseInt(working_hours);
                                                } else
                                                    h_work = h_tot;
                                            }
                                        } else {
                                            h_str_f1 = h_tot;
                                        }
                                    }
                            }
                            // On a day that is not a festivity, a weekend day or an h_tot above
                            // working_hours sets h_permits and no_load to 0. Otherwise, a category
                            // other than the permits category sets h_permits to the shortfall, so
                            // working_hours 8 with h_tot 6 gives 2.
                            if (!festivo) {
                                //calcolo ore permesso giornaliere
                                if (h_tot > Integer.parseInt(working_hours) || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                                    h_permits = 0;
                                    no_load = 0;
                                } else if (category.isEmpty() || !category.equals(category_permits)) {
                                    if (Integer.parseInt(working_hours) == 0)
                                        h_permits = Integer.parseInt(working_hours) - h_tot;
                                    else {
                                        if (h_tot > Integer.parseInt(working_hours)) {
                                            h_permits = 0;
                                            no_load = 0;
                                        } else 
                                            h_permits = Integer.parseInt(working_hours) - h_tot;
                                    }
                                }
                            }

                            // h_total counts worked and extra hours only; holidays, sickness and
                            // permits are left out.
                            h_total = h_work + h_str_f1 + h_str_f2 + h_str_f3;
                            
                            //ORE RAPPORTINO
                            h_reports = calcoloHRapportini(category_reports, category, rs_movimenti.getDouble("minuti"), rs_movimenti.getDouble("ore"), !flag_new ? rs_drm_timetable_attendancesheet_temp.getDouble("h_reports") : 0);

                            //Se variabile di inserimento attiva allora inserisco
                            flag_inserimento = true;
                            
                            // flag_new selects INSERT for the day's first category and UPDATE for
                            // the later ones, all on the same user, group and day label.
                            insertTemp(con, stmt, env.getUserProfile().getUser(), grp, formatter_day_in_week.format(dt_inizio), h_work, h_permits, h_str_f1, h_str_f2, h_str_f3, h_holidays, h_disease, h_total, no_load, h_reports, flag_new, env.getUserProfile().getDisplayName());
                            rs_drm_timetable_attendancesheet_temp.close();
                        }
                    }
                    
                    // After a day with movements, the stored h_extra_1 is added to tot_sett in
                    // half-hour steps.
                    if (flag_inserimento) {
                        ResultSet rs_temp = null;
                        rs_temp = selectTemp(con, stmt, env.getUserProfile().getUser(), grp, formatter_day_in_week.format(dt_inizio));
                        if (rs_temp.next())
                            tot_sett = calcoloHTotSett(rs_temp.getDouble("h_extra_1"), tot_sett);
                        rs_temp.close();
                    }
                    rs_movimenti.close();
                    rs_festivity.close();
                }

                //Controllo finale se inserire residui
                cal.setTime(dt_fine);
                // The end check treats day delta_giorni of dt_inizio's month as the last day of
                // the range.
                cal.setTime(formatter.parse(Integer.parseInt(formatter_year.format(dt_inizio)) + "-" + Integer.parseInt(formatter_month.format(dt_inizio)) + "-" + delta_giorni));
                // A residue is stored only when that last day is neither Saturday nor Sunday and
                // tot_sett exceeds working_hours. It replaces all of the user's earlier residue
                // rows and is filed under dt_inizio's month, which a run on the next month reads
                // as its previous month.
                if (!(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY && tot_sett > Integer.parseInt(working_hours)) && cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY && tot_sett != 0)
                    if (tot_sett > Integer.parseInt(working_hours))
                        if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
                            deleteResidui(con, stmt, env.getUserProfile().getUser());
                            insertResidui(con, stmt, env.getUserProfile().getUser(), Integer.parseInt(formatter_month.format(dt_inizio)), Integer.parseInt(formatter_year.format(dt_inizio)), tot_sett);
                        }
            } else
                routineOreFisse(con, stmt, env.getUserProfile().getUser(), dt_inizio, dt_fine, fixed_hours, env.getUserProfile().getDisplayName());
            
        } catch (Exception ex) {
            // The exception propagates after the finally block has closed the resources.
            throw ex;
        } finally {
            // Close errors are ignored so they cannot mask an exception from the try.
            if (rs_parameter != null) {try { rs_parameter.close(); } catch (SQLException ex) { }}
            if (rs_festivity != null) {try { rs_festivity.close(); } catch (SQLException ex) { }}
            if (rs_residue != null) {try { rs_residue.close(); } catch (SQLException ex) { }}
            if (rs_movimenti != null) {try { rs_movimenti.close(); } catch (SQLException ex) { }}
            if (rs_drm_timetable_attendancesheet_temp != null) {try { rs_drm_timetable_attendancesheet_temp.close(); } catch (SQLException ex) { }}
            if (rs_rapportini != null) {try { rs_rapportini.close(); } catch (SQLException ex) { }}
            if (stmt != null) {try { stmt.close(); } catch (SQLException ex) { }}
        }
    }
    
    /**
     * Writes one new temp row for each day number from 1 to the daysDiff count in dt_inizio's
     * month. h_work is working_hours, parsed as a double, on weekdays that are not festivities,
     * and 0 on other days. grp increases only on Mondays that are working days, so a Monday
     * festivity does not start a new week. The plain INSERT relies on deleteTemp having already
     * removed the user's rows.
     */
    public static void routineOreFisse(Connection con, PreparedStatement stmt, String user_id, Date dt_inizio, Date dt_fine, String working_hours, String username) throws Exception {
        ResultSet rs_festivity = null;
        Calendar cal =  Calendar.getInstance();
        double h_work_fisse = 0;
        int grp = 0, delta_giorni = 0;
        
        SimpleDateFormat formatter_month = new SimpleDateFormat("MM");
        SimpleDateFormat formatter_year = new SimpleDateFormat("yyyy");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat formatter_day_in_week = new SimpleDateFormat("dd E", Locale.ITALIAN);
        SimpleDateFormat formatter_day_in_month = new SimpleDateFormat("dd");
        
        try {
            delta_giorni = DateTime.daysDiff(dt_inizio, dt_fine);
            
            for (int i=1; i <= delta_giorni; i++) {
                dt_inizio = formatter.parse(Integer.parseInt(formatter_year.format(dt_inizio)) + "-" + Integer.parseInt(formatter_month.format(dt_inizio)) + "-" + i);
                cal.setTime(dt_inizio);
                cal.setTime(formatter.parse(Integer.parseInt(formatter_year.format(dt_inizio)) + "-" +  Integer.parseInt(formatter_month.format(dt_inizio))+ "-" + i));
                rs_festivity = selectFestivita(con, stmt, Integer.parseInt(formatter_day_in_month.format(dt_inizio)), Integer.parseInt(formatter_month.format(dt_inizio)));
                // The festivity query runs every day, but its result is read only for weekdays
                // because && stops at a weekend.
                if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY && cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && !rs_festivity.next()) {
                    if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
                        grp++;
                    h_work_fisse = Double.parseDouble(working_hours);
                } else
                    h_work_fisse = 0;

                // The day label uses the same format as routineTabTampone, so rows from both paths
                // share one key shape.
                insertTemp(con, stmt, user_id, grp, formatter_day_in_week.format(dt_inizio), h_work_fisse, username);
                rs_festivity.close();
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (rs_festivity != null) {try { rs_festivity.close(); } catch (SQLException ex) { }}
        }
    }
}
