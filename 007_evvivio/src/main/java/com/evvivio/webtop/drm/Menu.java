/*
 * Builds the drm module's navigation tree as Gson JSON arrays, one level per call, for a node id
 * the client asks about. A caller supplies two lookups at construction: a map from enabled program
 * id to a read-only flag, and a list of enabled parent folder ids. getMenuGroups and
 * getParentMenuGroups compute data of those shapes from the current user's group tables.
 * getUserMenu lists only entries whose program or parent appears in those lookups, while
 * getAdminMenu lists its entries unconditionally. Each entry goes through addItemMenu, which adds
 * the read-only flag, a group type level queried by getTypeGroup, and module-specific settings.
 * Each database method opens and closes its own connection and handles caught errors by printing
 * the stack trace and returning what it has gathered so far.
 */
package com.evvivio.webtop.drm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.WebTopSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Menu {
    /**
     * Key of the integration setting read in addItemMenu; when its value is "true", the two visit
     * entries get type_group "15" regardless of the user's groups.
     */
    public static final String ALL_VISIBLE="all_visible";
    /**
     * Source of the current user's profile (login, domain, locale); queries and label lookups read
     * it at call time, so results follow whatever user env reports then.
     */
    Environment env;
    WebTopDomain wtd;
    WebTopSession wts;
    /**
     * Program id to a "true"/"false" read-only flag. getUserMenu shows a leaf only when its id is
     * a key here, and getRead_OnlyProgram reads the flag for entries in both menus. The
     * initializer is replaced by the constructor argument.
     */
    private HashMap<String, String> menu = new HashMap<>();
    /**
     * Parent folder ids that decide which top-level folders getUserMenu shows for the root or any
     * unrecognised node.
     */
    private ArrayList<String> parent = new ArrayList<>();
    
    /**
     * Keeps the given map and list by reference, without copying, so later changes made by the
     * caller show up in menus built afterwards.
     */
    public Menu(Environment env, HashMap<String, String> menu, ArrayList<String> parent) {
        this.env = env;
        // The domain and session are fetched once here; env itself is kept for the profile reads
        // done on each call.
        wtd = env.getWebTopDomain();
        wts = env.getWebTopSession();
        this.menu=menu;
        this.parent=parent;
    }
    
    
   /**
    * Returns program id to read-only flag for the programs enabled for the groups the current user
    * belongs to in their domain. The result is a new local map; the field of the same name is left
    * unchanged.
    */
   public HashMap<String, String> getMenuGroups() {
        HashMap<String, String> menu = new HashMap<>();
        // Only the emptiness of this list is used. A user in no group gets an empty map without
        // running the program query, which repeats the group lookup as a subquery.
        ArrayList<String> groups = getGroupUser(env.getUserProfile().getUser());
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = wtd.getConnection();
            String query = "";
            String group;
            String read_only;
            if (!groups.isEmpty()) {
                // The query yields one row per group and program, so a program granted to several
                // groups appears several times and is merged below.
                query = "select program_id,read_only from drm_enable_programs where iddomain=? and group_id in (select group_id from drm_groups_users where login=? and iddomain=?)";
                stmt = con.prepareStatement(query);
                stmt.setString(1, env.getUserProfile().getIDDomain());
                stmt.setString(2, env.getUserProfile().getUser());
                stmt.setString(3, env.getUserProfile().getIDDomain());
                // The domain is bound twice because it filters both the enabled programs and the
                // user's group memberships in the subquery.
                rs = stmt.executeQuery();

                while (rs.next()) {
                    group = rs.getString("program_id");
                    read_only = rs.getString("read_only");
                    // Merge rule: the first row for a program is stored, and a later row
                    // overwrites it only when that row is not read-only, so a writable grant wins.
                    // Example: rows (drm_search, "true") then (drm_search, "false") give "false";
                    // rows "false" then "true" keep "false".
                    if (!menu.containsKey(group) || !read_only.equals("true")) {
                        // Any value other than exactly "true", such as "TRUE" or "1", is stored as
                        // "false".
                        if (read_only.equals("true")) {
                            read_only="true";
                        } else {
                            read_only="false";
                        }
                        menu.put(group, read_only);
                }
                }
            }
        } catch (Exception ex) {
            // On any failure the map gathered so far is returned, so a query error gives the user
            // a partial or empty set of programs rather than an exception.
            ex.printStackTrace();
        } finally {
            // Resources are closed in reverse order of opening, each in its own try, so a failing
            // close does not skip the others.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                }
            }
        }

        // Returns the local map built above, not the menu field.
        return menu;
    }

    /**
     * Lists the group ids held by the given login in the current user's domain, in result order
     * and without removing duplicates. The list is empty when there is no match or when the query
     * fails.
     */
    public ArrayList<String> getGroupUser(String login) {
        ArrayList<String> groups = new ArrayList<>();

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = wtd.getConnection();
            String group;
            stmt = con.prepareStatement("select group_id from drm_groups_users where login=? and iddomain=?");
            stmt.setString(1, login);
            // The domain comes from the current profile even when login names another user.
            stmt.setString(2, env.getUserProfile().getIDDomain());
            rs = stmt.executeQuery();

            while (rs.next()) {
                group = rs.getString("group_id");
                groups.add(group);
            }

        } catch (Exception ex) {
            // An error leaves groups empty or partial, which the callers above treat as "no
            // groups" and so skip their program queries.
            ex.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                }
            }
        }

        return groups;
    }
    
    /**
     * Returns the parent folder ids enabled for the current user's groups, the data of the shape
     * that getUserMenu checks in parent for the top-level folders. The list is empty when the user
     * has no group or the query fails.
     */
    public ArrayList<String> getParentMenuGroups() {
        ArrayList<String> parent = new ArrayList<>();
        // As in getMenuGroups, this list only decides whether the folder query runs at all.
        ArrayList<String> groups = getGroupUser(env.getUserProfile().getUser());
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = wtd.getConnection();
            String query = "";
            String parent_id;
            if (!groups.isEmpty()) {
                // The distinct keyword keeps each parent_id once, even when several groups or
                // programs under the same folder enable it.
                query = "select distinct parent_id from drm_enable_programs where iddomain=? and group_id in (select group_id from drm_groups_users where login=? and iddomain=?)";
                stmt = con.prepareStatement(query);
                stmt.setString(1, env.getUserProfile().getIDDomain());
                stmt.setString(2, env.getUserProfile().getUser());
                stmt.setString(3, env.getUserProfile().getIDDomain());
                rs = stmt.executeQuery();

                while (rs.next()) {
                    parent_id = rs.getString("parent_id");
                    // Ids are added in result order; getUserMenu only tests membership, so the
                    // order here does not affect the menu.
                    parent.add(parent_id);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                }
            }
        }

        return parent;
    }

    /**
     * Returns the children of node for a non-administrative user. Each known node id maps to a
     * fixed, ordered list of leaf entries, each shown only when its program id is a key of menu.
     * drm_mail and drm_mworkflow give an empty array, and any other id, the root included, gives
     * folder entries (leaf false) gated by parent.
     */
    public JsonArray getUserMenu(String node) {
        JsonArray arraymenu = new JsonArray();
        try {
            String text;
            // Each label is resolved before the permission check, whether or not the entry ends up
            // shown.
            if (node.equals("drm_tables")) {
                text = lookupResource(env.getUserProfile().getLocale(), "drm.company");
                // The check uses the program id as stored in drm_enable_programs; the label key
                // and resourcetext use a separate dotted key, so adding an entry needs both.
                if (menu.containsKey("drm_company")) {
                    arraymenu = addItemMenu(arraymenu, "drm_company", text, true, "icon-company", "drm.company", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.groups");
                if (menu.containsKey("drm_groups")) {
                    arraymenu = addItemMenu(arraymenu, "drm_groups", text, true, "icon-group", "drm.groups", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.categories");
                if (menu.containsKey("drm_categories")) {
                    arraymenu = addItemMenu(arraymenu, "drm_categories", text, true, "icon-category", "drm.categories", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.folders");
                if (menu.containsKey("drm_folders")) {
                    arraymenu = addItemMenu(arraymenu, "drm_folders", text, true, "icon-folder", "drm.folders", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.status");
                if (menu.containsKey("drm_status")) {
                    arraymenu = addItemMenu(arraymenu, "drm_status", text, true, "icon-status", "drm.status", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.trackingprofile");
                if (menu.containsKey("drm_trackingprofile")) {
                    arraymenu = addItemMenu(arraymenu, "drm_trackingprofile", text, true, "icon-trackingprofile", "drm.trackingprofile", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.enableprograms");
                if (menu.containsKey("drm_enableprograms")) {
                    arraymenu = addItemMenu(arraymenu, "drm_enableprograms", text, true, "icon-enableprograms", "drm.enableprograms", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.sectors");
                if (menu.containsKey("drm_sectors")) {
                    arraymenu = addItemMenu(arraymenu, "drm_sectors", text, true, "icon-sectors", "drm.sectors", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.workflow");
                if (menu.containsKey("drm_workflow")) {
                    arraymenu = addItemMenu(arraymenu, "drm_workflow", text, true, "icon-workflow", "drm.workflow", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.mail");
                // Here the program id is drm_mailsettings while the label key is drm.mail, so the
                // id and the label key do not share a stem.
                if (menu.containsKey("drm_mailsettings")) {
                    arraymenu = addItemMenu(arraymenu, "drm_mailsettings", text, true, "icon-mail", "drm.mail", "");
                }
            } else if (node.equals("drm_request")) {
                // Flags (true, true) ask for default, visible profiles. Each becomes its own add
                // entry with the id "profile.<name>.default" and the generic add label followed by
                // the profile name.
                ArrayList<Profile> tp = getTrackingProfiles(true, true);
                text = lookupResource(env.getUserProfile().getLocale(), "drm.add");
                if (!tp.isEmpty()) {
                    for (Profile t : tp) {
                        // Every profile add entry depends on the single drm_add permission. The
                        // profile id goes in as trackingprofile_id so getTypeGroup can look up the
                        // user's level for that profile.
                        if (menu.containsKey("drm_add")) {
                            arraymenu = addItemMenu(arraymenu, "profile." + t.profile + ".default", text + " " + t.profile, true, "icon-addRequest", "drm.add", t.profile_id);
                        }
                    }
                } else {
                    // When there is no default visible profile, one plain drm_add entry takes
                    // their place.
                    if (menu.containsKey("drm_add")) {
                        arraymenu = addItemMenu(arraymenu, "drm_add", text, true, "icon-addRequest", "drm.add", "");
                    }
                }
                // Second pass over the profiles the user can see, with no flag filter. Example: A
                // (default, visible), B (not default, visible) and C (not visible) give
                // profile.A.default in the first pass, profile.B here, and nothing for C.
                tp = getTrackingProfiles(false, false);
                for (Profile t : tp) {
                    if (!t.default_profile.equals("true") && !t.notvisible_profile.equals("true")) {
                        if (menu.containsKey("drm_add")) {
                            // For these entries resourcetext is the profile name itself rather
                            // than a label key.
                            arraymenu = addItemMenu(arraymenu, "profile." + t.profile, text + " " + t.profile, true, "icon-addRequest", t.profile, t.profile_id);
                        }
                    }
                }
                // Search and settings come after the profile entries, so the add entries lead the
                // list.
                text = lookupResource(env.getUserProfile().getLocale(), "drm.search");
                if (menu.containsKey("drm_search")) {
                    arraymenu = addItemMenu(arraymenu, "drm_search", text, true, "icon-searchRequest", "drm.search", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.settings");
                if (menu.containsKey("drm_trackingsettings")) {
                    arraymenu = addItemMenu(arraymenu, "drm_trackingsettings", text, true, "icon-settings", "drm.settings", "");
                }
            } else if (node.equals("drm_sisfolder")) {
                text = lookupResource(env.getUserProfile().getLocale(), "drm.sis");
                if (menu.containsKey("drm_sis")) {
                    arraymenu = addItemMenu(arraymenu, "drm_sis", text, true, "icon-sis", "drm.sis", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.search");
                if (menu.containsKey("drm_sissearch")) {
                    arraymenu = addItemMenu(arraymenu, "drm_sissearch", text, true, "icon-searchRequest", "drm.search", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.settings");
                if (menu.containsKey("drm_sissettings")) {
                    arraymenu = addItemMenu(arraymenu, "drm_sissettings", text, true, "icon-settings", "drm.settings", "");
                }
            } else if (node.equals("drm_visitcard")) {
                text = lookupResource(env.getUserProfile().getLocale(), "drm.visit");
                // The visit entry has program id drm_sisvisit under the visitcard folder;
                // addItemMenu gives it and drm_sissearchvisit special type_group handling.
                if (menu.containsKey("drm_sisvisit")) {
                    arraymenu = addItemMenu(arraymenu, "drm_sisvisit", text, true, "icon-visit", "drm.visit", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.search");
                if (menu.containsKey("drm_sissearchvisit")) {
                    arraymenu = addItemMenu(arraymenu, "drm_sissearchvisit", text, true, "icon-searchRequest", "drm.search", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.settings");
                if (menu.containsKey("drm_visitcardsettings")) {
                    arraymenu = addItemMenu(arraymenu, "drm_visitcardsettings", text, true, "icon-settings", "drm.settings", "");
                }
            } else if (node.equals("drm_mail")) {
                // no entries for this node
            } else if (node.equals("drm_timetable")) {
                text = lookupResource(env.getUserProfile().getLocale(), "drm.addtimetable");
                if (menu.containsKey("drm_addtimetable")) {
                    arraymenu = addItemMenu(arraymenu, "drm_addtimetable", text, true, "icon-timetable", "drm.addtimetable", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.request_holiday");
                if (menu.containsKey("drm_request_holiday")) {
                    arraymenu = addItemMenu(arraymenu, "drm_request_holiday", text, true, "icon-holiday", "drm.request_holiday", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.search");
                if (menu.containsKey("drm_searchrequest_holiday")) {
                    arraymenu = addItemMenu(arraymenu, "drm_searchrequest_holiday", text, true, "icon-searchRequest", "drm.search", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.timetable_report");
                if (menu.containsKey("drm_timetable_report")) {
                    arraymenu = addItemMenu(arraymenu, "drm_timetable_report", text, true, "icon-timetable_report", "drm.timetable_report", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.settings");
                if (menu.containsKey("drm_timetablesettings")) {
                    arraymenu = addItemMenu(arraymenu, "drm_timetablesettings", text, true, "icon-settings", "drm.settings", "");
                }
            } else if (node.equals("drm_expense")) {
                text = lookupResource(env.getUserProfile().getLocale(), "drm.addexpense");
                if (menu.containsKey("drm_addexpense")) {
                    arraymenu = addItemMenu(arraymenu, "drm_addexpense", text, true, "icon-addexpense", "drm.addexpense", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.search");
                if (menu.containsKey("drm_searchexpense")) {
                    arraymenu = addItemMenu(arraymenu, "drm_searchexpense", text, true, "icon-searchRequest", "drm.search", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.settings");
                if (menu.containsKey("drm_expensesettings")) {
                    arraymenu = addItemMenu(arraymenu, "drm_expensesettings", text, true, "icon-settings", "drm.settings", "");
                }
            } else if (node.equals("drm_genericdocument")) {
                text = lookupResource(env.getUserProfile().getLocale(), "drm.addgenericdocument");
                if (menu.containsKey("drm_addgenericdocument")) {
                    arraymenu = addItemMenu(arraymenu, "drm_addgenericdocument", text, true, "icon-addgenericdocument", "drm.addgenericdocument", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.search");
                if (menu.containsKey("drm_searchgenericdocument")) {
                    arraymenu = addItemMenu(arraymenu, "drm_searchgenericdocument", text, true, "icon-searchRequest", "drm.search", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.settings");
                if (menu.containsKey("drm_settingsgenericdocument")) {
                    arraymenu = addItemMenu(arraymenu, "drm_settingsgenericdocument", text, true, "icon-settings", "drm.settings", "");
                }
            } else if (node.equals("drm_mworkflow")) {
                // no entries for this node
            } else if (node.equals("drm_workorder")) {
                text = lookupResource(env.getUserProfile().getLocale(), "drm.addworkorder");
                if (menu.containsKey("drm_addworkorder")) {
                    arraymenu = addItemMenu(arraymenu, "drm_addworkorder", text, true, "icon-workorder", "drm.addworkorder", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.search");
                if (menu.containsKey("drm_searchworkorder")) {
                    arraymenu = addItemMenu(arraymenu, "drm_searchworkorder", text, true, "icon-searchRequest", "drm.search", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.settings");
                if (menu.containsKey("drm_settingsworkorder")) {
                    arraymenu = addItemMenu(arraymenu, "drm_settingsworkorder", text, true, "icon-settings", "drm.settings", "");
                }
            } else if (node.equals("drm_register_visit")) {
                text = lookupResource(env.getUserProfile().getLocale(), "drm.addregister_visit");
                if (menu.containsKey("drm_addregister_visit")) {
                    arraymenu = addItemMenu(arraymenu, "drm_addregister_visit", text, true, "icon-register_visit", "drm.addregister_visit", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.search");
                if (menu.containsKey("drm_searchregister_visit")) {
                    arraymenu = addItemMenu(arraymenu, "drm_searchregister_visit", text, true, "icon-searchRequest", "drm.search", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.settings");
                if (menu.containsKey("drm_settingsregister_visit")) {
                    arraymenu = addItemMenu(arraymenu, "drm_settingsregister_visit", text, true, "icon-settings", "drm.settings", "");
                }
            } else {
                // Fallback for the root and any unrecognised node: top-level folder entries with
                // leaf false, gated by parent rather than menu, in a fixed order.
                text = lookupResource(env.getUserProfile().getLocale(), "drm.genericdocument");
                if (parent.contains("drm_genericdocument")) {
                    arraymenu = addItemMenu(arraymenu, "drm_genericdocument", text, false, "icon-genericdocument", "drm.genericdocument", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.visitcard");
                if (parent.contains("drm_visitcard")) {
                    arraymenu = addItemMenu(arraymenu, "drm_visitcard", text, false, "icon-visitcard", "drm.visitcard", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.workorder");
                if (parent.contains("drm_workorder")) {
                    arraymenu = addItemMenu(arraymenu, "drm_workorder", text, false, "icon-workorder", "drm.workorder", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.sisfolder");
                if (parent.contains("drm_sisfolder")) {
                    arraymenu = addItemMenu(arraymenu, "drm_sisfolder", text, false, "icon-sisfolder", "drm.sisfolder", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.expense");
                if (parent.contains("drm_expense")) {
                    arraymenu = addItemMenu(arraymenu, "drm_expense", text, false, "icon-expense", "drm.expense", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.timetable");
                if (parent.contains("drm_timetable")) {
                    arraymenu = addItemMenu(arraymenu, "drm_timetable", text, false, "icon-timetable", "drm.timetable", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.register_visit");
                if (parent.contains("drm_register_visit")) {
                    arraymenu = addItemMenu(arraymenu, "drm_register_visit", text, false, "icon-register_visit", "drm.register_visit", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.tracking");
                // The tracking folder's id is drm_request, which is also the node id whose
                // children are the profile entries listed above.
                if (parent.contains("drm_request")) {
                    arraymenu = addItemMenu(arraymenu, "drm_request", text, false, "icon-tracking", "drm.tracking", "");
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.tables");
                if (parent.contains("drm_tables")) {
                    arraymenu = addItemMenu(arraymenu, "drm_tables", text, false, "icon-tables", "drm.tables", "");
                }

            }
        } catch (Exception ex) {
            // Because addItemMenu appends to the same array, entries added before a failure are
            // still returned.
            ex.printStackTrace();
        }
        return arraymenu;
    }

    /**
     * Resolves key in the drm locale bundle for the given locale, using the usual ResourceBundle
     * fallback. When the bundle or the key is missing, the result is the key wrapped in markers,
     * e.g. "[...drm.sis...]", so a missing label shows up in the menu instead of failing.
     */
    public String lookupResource(Locale locale, String key) {
        String value = "[..." + key + "...]";
        try {
            value = ResourceBundle.getBundle("com/evvivio/webtop/drm/locale", locale).getString(key);
        } catch (MissingResourceException exc) {
            exc.printStackTrace();
        }
        return value;
    }

    /**
     * Same node structure and entry order as getUserMenu, but with no program or parent checks, so
     * each branch lists all of its entries. Each entry's read-only flag and type_group still come
     * from menu and the group tables through addItemMenu.
     */
    public JsonArray getAdminMenu(String node) {
        JsonArray arraymenu = new JsonArray();
        try {
            String text;
            if (node.equals("drm_tables")) {
                text = lookupResource(env.getUserProfile().getLocale(), "drm.company");
                arraymenu = addItemMenu(arraymenu, "drm_company", text, true, "icon-company", "drm.company", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.groups");
                arraymenu = addItemMenu(arraymenu, "drm_groups", text, true, "icon-group", "drm.groups", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.categories");
                arraymenu = addItemMenu(arraymenu, "drm_categories", text, true, "icon-category", "drm.categories", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.folders");
                arraymenu = addItemMenu(arraymenu, "drm_folders", text, true, "icon-folder", "drm.folders", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.status");
                arraymenu = addItemMenu(arraymenu, "drm_status", text, true, "icon-status", "drm.status", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.trackingprofile");
                arraymenu = addItemMenu(arraymenu, "drm_trackingprofile", text, true, "icon-trackingprofile", "drm.trackingprofile", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.enableprograms");
                arraymenu = addItemMenu(arraymenu, "drm_enableprograms", text, true, "icon-enableprograms", "drm.enableprograms", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.sectors");
                arraymenu = addItemMenu(arraymenu, "drm_sectors", text, true, "icon-sectors", "drm.sectors", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.workflow");
                arraymenu = addItemMenu(arraymenu, "drm_workflow", text, true, "icon-workflow", "drm.workflow", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.mail");
                arraymenu = addItemMenu(arraymenu, "drm_mailsettings", text, true, "icon-mail", "drm.mail", "");
            } else if (node.equals("drm_request")) {
                // Profiles come from getTrackingProfiles, which lists the domain's profiles when
                // the session or the user's group is administrative, and only the user's own
                // profiles otherwise.
                ArrayList<Profile> tp = getTrackingProfiles(true, true);
                text = lookupResource(env.getUserProfile().getLocale(), "drm.add");
                if (!tp.isEmpty()) {
                    for (Profile t : tp) {
                        arraymenu = addItemMenu(arraymenu, "profile." + t.profile + ".default", text + " " + t.profile, true, "icon-addRequest", "drm.add", t.profile_id);
                    }
                } else {
                    arraymenu = addItemMenu(arraymenu, "drm_add", text, true, "icon-addRequest", "drm.add", "");
                }
                tp = getTrackingProfiles(false, false);
                for (Profile t : tp) {
                    if (!t.default_profile.equals("true") && !t.notvisible_profile.equals("true")) {
                        arraymenu = addItemMenu(arraymenu, "profile." + t.profile, text + " " + t.profile, true, "icon-addRequest", t.profile, t.profile_id);
                    }
                }
                text = lookupResource(env.getUserProfile().getLocale(), "drm.search");
                arraymenu = addItemMenu(arraymenu, "drm_search", text, true, "icon-searchRequest", "drm.search", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.settings");
                arraymenu = addItemMenu(arraymenu, "drm_trackingsettings", text, true, "icon-settings", "drm.settings", "");
            } else if (node.equals("drm_sisfolder")) {
                text = lookupResource(env.getUserProfile().getLocale(), "drm.sis");
                arraymenu = addItemMenu(arraymenu, "drm_sis", text, true, "icon-sis", "drm.sis", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.search");
                arraymenu = addItemMenu(arraymenu, "drm_sissearch", text, true, "icon-searchRequest", "drm.search", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.settings");
                arraymenu = addItemMenu(arraymenu, "drm_sissettings", text, true, "icon-settings", "drm.settings", "");
            } else if (node.equals("drm_visitcard")) {
                text = lookupResource(env.getUserProfile().getLocale(), "drm.visit");
                arraymenu = addItemMenu(arraymenu, "drm_sisvisit", text, true, "icon-visit", "drm.visit", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.search");
                arraymenu = addItemMenu(arraymenu, "drm_sissearchvisit", text, true, "icon-searchRequest", "drm.search", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.settings");
                arraymenu = addItemMenu(arraymenu, "drm_visitcardsettings", text, true, "icon-settings", "drm.settings", "");
            } else if (node.equals("drm_mail")) {
                // no entries for this node
            } else if (node.equals("drm_timetable")) {
                text = lookupResource(env.getUserProfile().getLocale(), "drm.addtimetable");
                arraymenu = addItemMenu(arraymenu, "drm_addtimetable", text, true, "icon-timetable", "drm.addtimetable", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.request_holiday");
                arraymenu = addItemMenu(arraymenu, "drm_request_holiday", text, true, "icon-holiday", "drm.request_holiday", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.search");
                arraymenu = addItemMenu(arraymenu, "drm_searchrequest_holiday", text, true, "icon-searchRequest", "drm.search", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.timetable_report");
                arraymenu = addItemMenu(arraymenu, "drm_timetable_report", text, true, "icon-timetable_report", "drm.timetable_report", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.settings");
                arraymenu = addItemMenu(arraymenu, "drm_timetablesettings", text, true, "icon-settings", "drm.settings", "");
            } else if (node.equals("drm_expense")) {
                text = lookupResource(env.getUserProfile().getLocale(), "drm.addexpense");
                arraymenu = addItemMenu(arraymenu, "drm_addexpense", text, true, "icon-addexpense", "drm.addexpense", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.search");
                arraymenu = addItemMenu(arraymenu, "drm_searchexpense", text, true, "icon-searchRequest", "drm.search", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.settings");
                arraymenu = addItemMenu(arraymenu, "drm_expensesettings", text, true, "icon-settings", "drm.settings", "");
            } else if (node.equals("drm_genericdocument")) {
                text = lookupResource(env.getUserProfile().getLocale(), "drm.addgenericdocument");
                arraymenu = addItemMenu(arraymenu, "drm_addgenericdocument", text, true, "icon-addgenericdocument", "drm.addgenericdocument", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.search");
                arraymenu = addItemMenu(arraymenu, "drm_searchgenericdocument", text, true, "icon-searchRequest", "drm.search", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.settings");
                arraymenu = addItemMenu(arraymenu, "drm_settingsgenericdocument", text, true, "icon-settings", "drm.settings", "");
            } else if (node.equals("drm_mworkflow")) {
                // no entries for this node
            } else if (node.equals("drm_workorder")) {
                text = lookupResource(env.getUserProfile().getLocale(), "drm.addworkorder");
                arraymenu = addItemMenu(arraymenu, "drm_addworkorder", text, true, "icon-workorder", "drm.addworkorder", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.search");
                arraymenu = addItemMenu(arraymenu, "drm_searchworkorder", text, true, "icon-searchRequest", "drm.search", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.settings");
                arraymenu = addItemMenu(arraymenu, "drm_settingsworkorder", text, true, "icon-settings", "drm.settings", "");
            } else if (node.equals("drm_register_visit")) {
                text = lookupResource(env.getUserProfile().getLocale(), "drm.addregister_visit");
                arraymenu = addItemMenu(arraymenu, "drm_addregister_visit", text, true, "icon-register_visit", "drm.addregister_visit", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.search");
                arraymenu = addItemMenu(arraymenu, "drm_searchregister_visit", text, true, "icon-searchRequest", "drm.search", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.settings");
                arraymenu = addItemMenu(arraymenu, "drm_settingsregister_visit", text, true, "icon-settings", "drm.settings", "");
            } else {
                text = lookupResource(env.getUserProfile().getLocale(), "drm.genericdocument");
                arraymenu = addItemMenu(arraymenu, "drm_genericdocument", text, false, "icon-genericdocument", "drm.genericdocument", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.visitcard");
                arraymenu = addItemMenu(arraymenu, "drm_visitcard", text, false, "icon-visitcard", "drm.visitcard", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.workorder");
                arraymenu = addItemMenu(arraymenu, "drm_workorder", text, false, "icon-workorder", "drm.workorder", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.sisfolder");
                arraymenu = addItemMenu(arraymenu, "drm_sisfolder", text, false, "icon-sisfolder", "drm.sisfolder", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.expense");
                arraymenu = addItemMenu(arraymenu, "drm_expense", text, false, "icon-expense", "drm.expense", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.timetable");
                arraymenu = addItemMenu(arraymenu, "drm_timetable", text, false, "icon-timetable", "drm.timetable", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.register_visit");
                arraymenu = addItemMenu(arraymenu, "drm_register_visit", text, false, "icon-register_visit", "drm.register_visit", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.tracking");
                arraymenu = addItemMenu(arraymenu, "drm_request", text, false, "icon-tracking", "drm.tracking", "");
                text = lookupResource(env.getUserProfile().getLocale(), "drm.tables");
                arraymenu = addItemMenu(arraymenu, "drm_tables", text, false, "icon-tables", "drm.tables", "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return arraymenu;
    }

    /**
     * Builds one menu node as a JSON object, appends it to array and returns that same array. Each
     * call makes one getTypeGroup call with its own connection and query, so a menu of ten entries
     * costs ten database round trips.
     */
    public JsonArray addItemMenu(JsonArray array, String id, String text, boolean leaf, String icon, String resourcetext, String trackingprofile_id) {
        JsonObject sout = new JsonObject();
        sout.addProperty("id", id);
        sout.addProperty("text", text);
        sout.addProperty("leaf", leaf);
        sout.addProperty("resourcetext", resourcetext);
        sout.addProperty("trackingprofile_id", trackingprofile_id);
        // Looked up by the entry id, so an entry whose id starts with "profile." is read-only only
        // if menu holds that exact id.
        boolean read_only=getRead_OnlyProgram(id);
        sout.addProperty("read_only", read_only);
        // iconCls is omitted when icon is null; every call in this class passes a non-null icon.
        if (icon != null) {
            sout.addProperty("iconCls", icon);
        }
        // Set to true on every node, folder or leaf.
        sout.addProperty("singleClickExpand", true);
        // Computed before the visit override below so that the setting can replace it.
        String type_group = getTypeGroup(id,trackingprofile_id);
        // For the two visit entries, an all_visible setting of "true" forces type_group to "15"; a
        // null or any other value keeps the queried level.
        if(id.equals("drm_sisvisit") || id.equals("drm_sissearchvisit")){
            String all_visible = IntegrationSettings.getIntegrationSettings("V", ALL_VISIBLE, env);
            if(all_visible!=null){
                if(all_visible.equals("true")){
                    type_group="15";
                }
            }
        }
        // Only the expense entries carry enable_consumptive: the drm.consumptive service setting
        // for this user and domain, with null or empty treated as "false".
        if (id.equals("drm_addexpense") || id.equals("drm_searchexpense")) {
            String enable = wtd.getServiceSetting("drm", env.getUserProfile().getIDDomain(), env.getUserProfile().getUser(), "drm.consumptive");
            if(enable==null){enable="false";}
            else if(enable.equals("")){enable="false";}
            sout.addProperty("enable_consumptive", enable);
        }
        // type_group is a string: the queried level, "15" from the override, or "" after a failed
        // query.
        sout.addProperty("type_group", type_group);
        array.add(sout);
        return array;
    }

    /**
     * Read-only flag for a program id from menu. It is false when the id is absent or when its
     * value is anything other than "true".
     */
    public boolean getRead_OnlyProgram(String id) {
        boolean read_only = false;
        if (menu.containsKey(id)) {
            read_only = menu.get(id).equals("true");
        }
        return read_only;
    }    
    
    /**
     * Returns, as text, the highest group type among the user's groups that enable the program, or
     * that are linked to trackingprofile_id when the id starts with "profile.". A type 14 group
     * counts only when its supervisor is the user; groups of other types count only when they have
     * no supervisor. Returns "10" when nothing matches and "" when the query fails.
     */
    public String getTypeGroup(String program_id,String trackingprofile_id) {
        String level = "";
        PreparedStatement stmt = null;
        ResultSet rset = null;
        Connection con = null;
        try {
            con = wtd.getConnection();
            String query="";
            String key = program_id;
            // An aggregate without GROUP BY returns exactly one row, and its type is null when no
            // group qualifies, which is why the null case below marks "no match". Example: a user
            // in a type 12 group and in a type 14 group supervised by someone else gets "12".
            query = "select max(type) as type from drm_groups,drm_groups_users,drm_enable_programs where drm_groups_users.login=? and drm_groups_users.iddomain=? and drm_enable_programs.program_id=? and drm_groups.group_id=drm_groups_users.group_id and drm_groups.group_id=drm_enable_programs.group_id and case when type=14 then supervisor=? else supervisor is null or supervisor='' end";
            // Profile entries are matched through drm_profile_groups by profile id instead of
            // drm_enable_programs by program id. The four placeholders keep the same order in both
            // queries, so one binding sequence serves both.
            if(program_id.startsWith("profile.")){
                query = "select max(type) as type from drm_groups,drm_groups_users,drm_profile_groups where drm_groups_users.login=? and drm_groups_users.iddomain=? and drm_profile_groups.profile_id=?  and drm_groups.group_id=drm_groups_users.group_id and drm_groups.group_id=drm_profile_groups.group_id and case when type=14 then supervisor=? else supervisor is null or supervisor='' end";
                key = trackingprofile_id;
            }
            stmt = con.prepareStatement(query);
            stmt.setString(1, env.getUserProfile().getUser());
            stmt.setString(2, env.getUserProfile().getIDDomain());
            stmt.setString(3, key);
            // The fourth parameter is the login again, compared with supervisor for type 14
            // groups.
            stmt.setString(4, env.getUserProfile().getUser());
            rset = stmt.executeQuery();
            if (rset.next()) {                
                level = rset.getString("type");
                // A null or empty maximum becomes the default level "10".
                if(level==null){
                    level="10";
                }
                else if(level.equals("")){
                    level="10";
                }                
            }
        } catch (SQLException exc) {
            // Only SQLException is caught here; in that case level stays "".
            exc.printStackTrace();
        } finally {
            if (rset != null) {
                try {
                    rset.close();
                } catch (Exception e) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                }
            }
        }
        return level;
    }
    
    /**
     * Lists tracking profiles as Profile objects. Unless the session is administrative or
     * Util.isAdminUserGroup accepts the user, it returns only profiles linked to the user's groups
     * in their domain; otherwise it returns the domain's profiles. default_profile true keeps only
     * profiles marked 'true', and notvisible_profile true keeps only profiles whose
     * notvisible_profile is 'false'.
     */
    public ArrayList<Profile> getTrackingProfiles(boolean default_profile, boolean notvisible_profile) {
        String query = "";
        ArrayList<String> params = new ArrayList<>();
        // Values are collected in params in the same order as their ? marks are appended, then
        // bound positionally below, so any new clause must add its value at the same point.
        if (!wts.isAdministrator() && !Util.isAdminUserGroup(env.getUserProfile().getUser(),env)) {
                // distinct collapses a profile reached through several of the user's groups into
                // one row. The domain is checked only on group membership, not on drm_profiles
                // itself.
                query = "select distinct drm_profiles.profile_id as profile_id, "
                        + " drm_profiles.profile as profile, "
                        + " drm_profiles.default_profile as default_profile, "
                        + " drm_profiles.notvisible_profile as notvisible_profile "
                        + " from drm_profiles,drm_profile_groups,drm_groups_users where drm_profiles.profile_id=drm_profile_groups.profile_id and "
                        + " drm_profile_groups.group_id=drm_groups_users.group_id and "
                        + " drm_groups_users.login=? and drm_groups_users.iddomain=? ";
                params.add(env.getUserProfile().getUser());
                params.add(env.getUserProfile().getIDDomain());
                if (default_profile) {
                    query = query + " and default_profile='true'";
                }
                if (notvisible_profile) {
                    query = query + " and notvisible_profile='false'";
                }
        } else {//ADMIN
                // In this branch the domain filter is added together with each flag filter. With
                // both flags false only the domain filter is applied.
                query = "SELECT distinct PROFILE_ID,PROFILE,DEFAULT_PROFILE,NOTVISIBLE_PROFILE FROM DRM_PROFILES";
                // Records whether WHERE has already been written, so the not-visible clause either
                // joins with AND or starts the clause. Example with both flags true: "... WHERE
                // DEFAULT_PROFILE='true' AND IDDOMAIN=? AND NOTVISIBLE_PROFILE='false' AND
                // IDDOMAIN=?", with the domain bound twice.
                boolean where = false;
                if (default_profile) {
                    query = query + " WHERE DEFAULT_PROFILE='true'";
                    query = query + " AND IDDOMAIN=?";
                    params.add(env.getUserProfile().getIDDomain());
                    where = true;
                }
                if (notvisible_profile) {
                    if (where) {
                        query = query + " AND ";
                    } else {
                        query = query + " WHERE ";
                    }
                    query = query + " NOTVISIBLE_PROFILE='false'";
                    query = query + " AND IDDOMAIN=?";
                    params.add(env.getUserProfile().getIDDomain());

                }
                // Without this clause, both flags false would list profiles from every domain.
                if (!where && !notvisible_profile) {
                    query = query + " WHERE IDDOMAIN=?";
                    params.add(env.getUserProfile().getIDDomain());
                }
        }
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        ArrayList<Profile> profiles = new ArrayList<>();
        try {
            con = wtd.getConnection();
            stmt = con.prepareStatement(query);
            // JDBC parameters are 1-based, hence i + 1.
            for (int i = 0; i < params.size(); i++) {
                stmt.setString(i + 1, params.get(i));
            }
            rset = stmt.executeQuery();
            while (rset.next()) {
                // Columns are read by lower-case labels while the admin query selects upper-case
                // names; this works because JDBC matches column labels case-insensitively.
                String id = rset.getString("profile_id");
                String profile = rset.getString("profile");
                String defaultprofile = rset.getString("default_profile");
                String notvisibleprofile = rset.getString("notvisible_profile");
                Profile tp = new Profile(id, profile, defaultprofile, notvisibleprofile);
                profiles.add(tp);
            }
        } catch (SQLException exc) {
            // On a query error the returned list holds the rows read so far, possibly none, which
            // the menu builders treat like a user with no profiles.
            exc.printStackTrace();
        } finally {
            if (rset != null) {
                try {
                    rset.close();
                } catch (Exception e) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                }
            }
        }
        return profiles;
    }
}
