/*
 * Serves the newsletter part of a web desktop through request handlers that read servlet
 * parameters, call a data-access class against the domain database, and mostly answer with a JSON
 * result on the given writer, turning caught errors into a JSON failure message. initialize must
 * run first because it sets the environment, domain and locale-aware cell formatter that later
 * handlers read. The handlers cover recipient lists and their contacts, external data-source lists
 * with saved filters and per-list email exclusions, analytics service records, and a contact
 * import wizard. The wizard's upload step stores a file in an instance map under a client-supplied
 * ticket, and later steps look it up by that ticket to list sheets, read headers and bulk-insert
 * contacts parsed from Excel or delimited text.
 */
package com.evvivio.webtop.newsletter;

import com.google.gson.Gson;
import com.evvivio.commons.db.DbUtils;
import com.evvivio.commons.web.json.JsonResult;
import com.evvivio.commons.web.json.extjs.ExtFieldMeta;
import com.evvivio.commons.web.json.extjs.ExtMetaData;
import com.evvivio.commons.web.json.extjs.ExtTreeNode;
import com.evvivio.commons.web.servlet.ServletUtils;
import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.WebTopService;
import com.evvivio.webtop.bol.WebTopSettings;
import com.evvivio.webtop.newsletter.bol.JsExclusion;
import com.evvivio.webtop.newsletter.bol.JsFilterField;
import com.evvivio.webtop.newsletter.bol.OAnalyticsService;
import com.evvivio.webtop.newsletter.bol.ODsList;
import com.evvivio.webtop.newsletter.bol.ODsListFilter;
import com.evvivio.webtop.newsletter.bol.OExclusion;
import com.evvivio.webtop.newsletter.bol.OItem;
import com.evvivio.webtop.newsletter.bol.OList;
import com.evvivio.webtop.newsletter.bol.OListContact;
import com.evvivio.webtop.newsletter.dal.AnalyticsServicesDb;
import com.evvivio.webtop.newsletter.dal.DbResult;
import com.evvivio.webtop.newsletter.dal.DsListsDb;
import com.evvivio.webtop.newsletter.dal.DsListsFiltersDb;
import com.evvivio.webtop.newsletter.dal.ExclusionsDb;
import com.evvivio.webtop.newsletter.dal.ListsContactsDb;
import com.evvivio.webtop.newsletter.dal.ListsDb;
import com.evvivio.webtop.newsletter.utils.JsonLegacyMessageEditorRecipients;
import com.evvivio.webtop.util.MultipartElement;
import com.evvivio.webtop.util.MultipartIterator;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

/**
 * One instance holds per-user state: the environment from initialize and the uploaded-file map,
 * which later wizard calls depend on.
 */
public class NewsletterService extends WebTopService {
	/**
	 * Static so that the static closeQuietly helper can also log through it.
	 */
	public static final Logger logger = WebTopService.getLogger(NewsletterService.class);
	
	/**
	 * Set by initialize; supplies the user profile for settings, resource lookups and the
	 * attachment directory.
	 */
	private Environment _env;
	private WebTopApp _wta=null;
	private WebTopDomain _wtd=null;
	/**
	 * Maps an upload ticket to its stored file; a repeated ticket replaces the earlier file, and
	 * every import-wizard step after the upload finds its file here.
	 */
	private HashMap<String, File> _files=new HashMap<>();
	/**
	 * Null until initialize succeeds; the Excel mapping and import handlers use it to turn any
	 * cell into the text it displays.
	 */
	private DataFormatter formatter=null;
	
	//Templete macros
	public static final String EMAIL_TEMPLATE_KEY = "EMAIL";
	/**
	 * Each key is both a target field offered by the import wizard and the value matched in
	 * fillListContactByMapping to pick the contact field to fill.
	 */
	public static final String FIRSTNAME_TEMPLATE_KEY = "FIRSTNAME";
	public static final String LASTNAME_TEMPLATE_KEY = "LASTNAME";
	public static final String COMPANY_TEMPLATE_KEY = "COMPANY";
	public static final String ADDRESS_TEMPLATE_KEY = "ADDRESS";
	public static final String CITY_TEMPLATE_KEY = "CITY";
	public static final String STATE_TEMPLATE_KEY = "STATE";
	public static final String COUNTRY_TEMPLATE_KEY = "COUNTRY";
	public static final String TELEPHONE_TEMPLATE_KEY = "TELEPHONE";
	public static final String FAX_TEMPLATE_KEY = "FAX";
	public static final String MOBILE_TEMPLATE_KEY = "MOBILE";
	public static final String WEBSITE_TEMPLATE_KEY = "WEBSITE";
	public static final String ACTIVITY_TEMPLATE_KEY = "ACTIVITY";
	public static final String SECTOR_TEMPLATE_KEY = "SECTOR";
	public static final String AGE_TEMPLATE_KEY = "AGE";
	public static final String CUSTOM_1_TEMPLATE_KEY = "CUSTOM_1";
	public static final String CUSTOM_2_TEMPLATE_KEY = "CUSTOM_2";
	public static final String CUSTOM_3_TEMPLATE_KEY = "CUSTOM_3";
	public static final String CUSTOM_4_TEMPLATE_KEY = "CUSTOM_4";
	public static final String CUSTOM_5_TEMPLATE_KEY = "CUSTOM_5";
	public static final String CUSTOM_6_TEMPLATE_KEY = "CUSTOM_6";
	public static final String CUSTOM_7_TEMPLATE_KEY = "CUSTOM_7";
	public static final String CUSTOM_8_TEMPLATE_KEY = "CUSTOM_8";
	public static final String CUSTOM_9_TEMPLATE_KEY = "CUSTOM_9";
	public static final String CUSTOM_10_TEMPLATE_KEY = "CUSTOM_10";
	public static final String PASSWORD_TEMPLATE_KEY = "PASSWORD";
	
	/**
	 * Array order sets the order of the mappings returned by processGetTemplateMappings and
	 * processGetIWMappings; PASSWORD is listed, but fillListContactByMapping has no branch for it,
	 * so a column mapped to it is dropped.
	 */
	public static final String[] TEMPLATE_KEYS=new String[]{
		EMAIL_TEMPLATE_KEY,
		FIRSTNAME_TEMPLATE_KEY,
		LASTNAME_TEMPLATE_KEY,
		COMPANY_TEMPLATE_KEY,
		ADDRESS_TEMPLATE_KEY,
		CITY_TEMPLATE_KEY,
		STATE_TEMPLATE_KEY,
		COUNTRY_TEMPLATE_KEY,
		TELEPHONE_TEMPLATE_KEY,
		FAX_TEMPLATE_KEY,
		MOBILE_TEMPLATE_KEY,
		WEBSITE_TEMPLATE_KEY,
		ACTIVITY_TEMPLATE_KEY,
		SECTOR_TEMPLATE_KEY,
		AGE_TEMPLATE_KEY,
		CUSTOM_1_TEMPLATE_KEY,
		CUSTOM_2_TEMPLATE_KEY,
		CUSTOM_3_TEMPLATE_KEY,
		CUSTOM_4_TEMPLATE_KEY,
		CUSTOM_5_TEMPLATE_KEY,
		CUSTOM_6_TEMPLATE_KEY,
		CUSTOM_7_TEMPLATE_KEY,
		CUSTOM_8_TEMPLATE_KEY,
		CUSTOM_9_TEMPLATE_KEY,
		CUSTOM_10_TEMPLATE_KEY,
		PASSWORD_TEMPLATE_KEY};
	
	/**
	 * Any failure is only logged, so a failed initialize leaves the fields it had not yet reached
	 * null and later handlers fail when they use them.
	 */
	public void initialize(Environment env) {
		try {
			_env=env;
			_wta=env.getWebTopApp();
			_wtd=env.getWebTopDomain();
			// The formatter renders numbers and dates as text following the user's locale, so
			// imported values match what the spreadsheet shows.
			this.formatter=new DataFormatter(env.getUserProfile().getLocale());
			logger.info("Service initialized!"); 
		} catch(Exception ex) {
			logger.error("Service initialization failure.",ex);
		}
	}

	/**
	 * Same six keys that saveOptions writes; the folder names start as INBOX, Sent, Trash, Out and
	 * Drafts, and the email starts empty.
	 */
	public WebTopSettings getDefaultSettings() {
		WebTopSettings settings=new WebTopSettings();
		
		settings.addSetting("account.femail","");
		settings.addSetting("account.finbox","INBOX");
		settings.addSetting("account.fsent","Sent");
		settings.addSetting("account.ftrash","Trash");
		settings.addSetting("account.fout","Out");
		settings.addSetting("account.fdrafts","Drafts");
		
		return settings;
	}
	
	public void cleanup() {}

	public void updateServerEvents() {}
	
	/**
	 * Writes only keys present in params, so an absent key keeps its stored value; each value is
	 * cast to String, and any failure is printed without reaching the caller.
	 */
	public void saveOptions(Hashtable params) {
		String femail=(String)params.get("account.femail");
		String finbox=(String)params.get("account.finbox");
		String fsent=(String)params.get("account.fsent");
		String fout=(String)params.get("account.fout");
		String fdrafts=(String)params.get("account.fdrafts");
		String ftrash=(String)params.get("account.ftrash");
	
		try {
			if(femail!=null)
				_wtd.setServiceSetting("newsletter",_env.getUserProfile(),"account.femail",femail);
			if(finbox!=null)
				_wtd.setServiceSetting("newsletter",_env.getUserProfile(),"account.finbox",finbox);
			if(fsent!=null)
				_wtd.setServiceSetting("newsletter",_env.getUserProfile(),"account.fsent",fsent);
			if(fout!=null)
				_wtd.setServiceSetting("newsletter",_env.getUserProfile(),"account.fout",fout);
			if(fdrafts!=null)
				_wtd.setServiceSetting("newsletter",_env.getUserProfile(),"account.fdrafts",fdrafts);
			if(ftrash!=null)
				_wtd.setServiceSetting("newsletter",_env.getUserProfile(),"account.ftrash",ftrash);
					
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads this user's newsletter settings from the domain and prints them as JSON, or a failure
	 * with the exception message.
	 */
	public void processGetSettings(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSettings settings=null;
		
		try {
			settings=_wtd.getServiceSettings("newsletter",_env.getUserProfile());
			new JsonResult(settings).printTo(out,false);
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out,false);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the child nodes of the tree node named by the node parameter: the seven fixed
	 * folders for serviceroot, one node per list, data-source list or analytics service for the
	 * three folder ids, and one node per saved filter for a data-source list id.
	 */
	public void processFillServiceTree(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		ArrayList<ExtTreeNode> nodes = new ArrayList<ExtTreeNode>();
		ArrayList<OList> lists=null;
		ArrayList<ODsList> dslists=null;
		ArrayList<OAnalyticsService> services=null;
	
		// A missing node parameter makes the first equals throw inside the try, so the error is
		// logged and an empty array is printed.
		String nodeId = request.getParameter("node");
		
		try {
			if (nodeId.equals("serviceroot")) {
				nodes.add(new ExtTreeNode("inbox", lookupResource(_env.getUserProfile(),"service.tree.inbox"), true, "icon-inbox-folder"));
				nodes.add(new ExtTreeNode("sent", lookupResource(_env.getUserProfile(),"service.tree.sent"), true, "icon-sent-folder"));
				nodes.add(new ExtTreeNode("out", lookupResource(_env.getUserProfile(),"service.tree.out"), true, "icon-out-folder"));
				nodes.add(new ExtTreeNode("drafts", lookupResource(_env.getUserProfile(),"service.tree.drafts"), true, "icon-templates-folder"));
				nodes.add(new ExtTreeNode("lists", lookupResource(_env.getUserProfile(),"service.tree.lists"), false, "icon-lists-folder"));
				nodes.add(new ExtTreeNode("dslists", lookupResource(_env.getUserProfile(),"service.tree.dslists"), false, "icon-lists-folder"));
				nodes.add(new ExtTreeNode("aservices", lookupResource(_env.getUserProfile(), "service.tree.aservices"), false, "icon-aservices-folder"));
				
			} else if(nodeId.equals("lists")) {
				lists=ListsDb.selectAll(_wtd);
				for(OList list: lists) {
					// The lists. prefix lets getId recover the numeric id when the client later
					// sends this node id back.
					nodes.add(new ExtTreeNode("lists."+list.id.toString(),list.description,true,"icon-list"));
				}
			} else if(nodeId.equals("dslists")) {
				dslists=DsListsDb.selectAll(_wtd);
				ArrayList<ODsListFilter> filters = null;
				for(ODsList dslist: dslists) {
					HashMap<String, Object> data = new HashMap<>();
					data.put("dslistid", dslist.id);
					//check if there are filters for ds list
					filters = DsListsFiltersDb.selectByDsList(_wtd, dslist.id);
					ExtTreeNode node = new ExtTreeNode("dslists." + dslist.id.toString(), dslist.description, filters.isEmpty(), "icon-list");
					node.setData(data);
					nodes.add(node);
				}	
			} else if(nodeId.equals("aservices")) {
				services=AnalyticsServicesDb.selectAll(_wtd);
				for(OAnalyticsService service: services) {
					// Node ids here use the anal. prefix; getId strips everything up to the first
					// dot, so the prefix text itself is never checked.
					nodes.add(new ExtTreeNode("anal."+service.id.toString(), service.description, true, "icon-aservice"));
				}
			} else if (StringUtils.startsWith(nodeId, "dslists.")) {
				// For a node id such as dslists.7, splitting on the dot yields the list id 7,
				// whose filters become child nodes with ids like dslists.7.3.
				int dslist = Integer.valueOf(StringUtils.split(nodeId, ".")[1]);
				ArrayList<ODsListFilter> filters = DsListsFiltersDb.selectByDsList(_wtd, dslist);
				for(ODsListFilter filter: filters) {
					HashMap<String, Object> data = new HashMap<>();
					data.put("filterid", filter.id);
					data.put("dslistid", filter.dsListId);
					ExtTreeNode node = new ExtTreeNode("dslists." + dslist + "." + filter.id, filter.description, true, "icon-list-filter");
					node.setData(data);
					nodes.add(node);
				}
			}
		} catch(Exception ex) {
			logger.error("Error FillServiceTree", ex);
		} finally {
			// Printed in finally, so the client gets a JSON array even when a query failed,
			// holding whatever nodes were added before the error.
			out.println(JsonResult.gson.toJson(nodes));  
		}
	}
	
	/**
	 * Parses the text after the first dot: lists.12 gives 12, and a value with no dot, such as 12,
	 * is parsed whole because indexOf returns -1; dslists.7.3 leaves 7.3 and throws
	 * NumberFormatException, and null throws NullPointerException.
	 */
	private int getId(String idparam) {
		int ix=idparam.indexOf(".");
		return Integer.parseInt(idparam.substring(ix+1));
	}
	
	/**
	 * The id is parsed before the try, so a missing or malformed id throws out of the handler
	 * instead of producing a JSON failure.
	 */
	public void processGetList(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		OList item=null;
		
		int id = getId(request.getParameter("id"));
		
		try {
			item=ListsDb.select(_wtd, id);
			new JsonResult(item).printTo(out);
			
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		} 
	}
	
	/**
	 * Builds a list holding only the description; ListsDb.insert assigns the rest.
	 */
	public void processAddList(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		OList item=new OList();
		
		item.description = request.getParameter("description");
		
		try {
				ListsDb.insert(_wtd,item);
			
				new JsonResult().printTo(out);
			
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		} 
	}
	
	/**
	 * An empty or missing id turns the update into an insert, so one client form can serve both
	 * create and edit.
	 */
	public void processUpdateList(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String id = request.getParameter("id");
		
		if((id == null) || id.equals("")) {
			processAddList(request, response, out);
			return;
		}
		
		OList item=new OList();
		
		item.id = getId(id);
		item.description = request.getParameter("description");
		
		try {
				ListsDb.update(_wtd,item);
			
				new JsonResult().printTo(out);
			
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		}
	}
	
	public void processRemoveList(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		int id = getId(request.getParameter("id"));
		
		try {
		
			// The list row is deleted first and its contacts second, in two separate calls; if the
			// contact delete fails the client sees an error although the list row is already gone.
			ListsDb.delete(_wtd, id);
			ListsContactsDb.deleteByList(_wtd, id);
			new JsonResult().printTo(out);
			
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Dispatches on the crud parameter; a value other than read, create, update or delete writes
	 * nothing, and a missing crud throws before any try.
	 */
	public void processManageListContacts(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		Connection con=null;
		ArrayList<OListContact> items=null;
		DbResult<OListContact> res=null;
		
		String crud=request.getParameter("crud");
		
		if (crud.equals("read")) {
			try {
				int listId = getId(request.getParameter("lists_id"));
				// Paging defaults to rows 0 to 24 when start and limit are absent.
				int start = ServletUtils.getIntParameter(request,"start",0);
				int limit = ServletUtils.getIntParameter(request,"limit",25);
				String filter = ServletUtils.getStringParameter(request,"filter",false);
				String pattern = ServletUtils.getStringParameter(request,"pattern",false);
				
				// The connection is used only by the unfiltered query; the filtered branch goes
				// through the domain, and the finally closes the connection in both cases.
				con=_wtd.getConnection();
				
				if (StringUtils.isEmpty(filter)) {
					res = ListsContactsDb.selectByList(con, listId, start, limit);
				} else {
					// The pattern is wrapped in percent signs for a substring match, so ann
					// becomes %ann%.
					res = ListsContactsDb.selectByListFilter(_wtd, listId, filter,"%"+pattern+"%", start, limit);
				}
				new JsonResult(res.items, res.totalCount).setStart(start).setLimit(limit).printTo(out);
				
			} catch(Exception ex) {
				new JsonResult(false,ex.getMessage()).printTo(out);
				ex.printStackTrace();
			} finally {
				DbUtils.closeQuietly(con);
			}
			
		} else if (crud.equals("create")) {
			try {
				int listId = getId(request.getParameter("lists_id"));
				OListContact item = new Gson().fromJson(request.getParameter("data"), OListContact.class);
				// The list id from lists_id overrides any list id in the posted JSON, so a contact
				// is always created in the list named by the request.
				item.lists_id = listId;
				int ret = ListsContactsDb.insert(_wtd, item);
				
				// Zero inserted rows is turned into an error so the client does not receive a
				// success without a stored record.
				if (ret==0) throw new Exception("No records inserted.");
				
				new JsonResult(item).printTo(out);
				
			} catch(Exception ex) {
				new JsonResult(false,ex.getMessage()).printTo(out);
				ex.printStackTrace();
			}
			
		} else if (crud.equals("update")) {
			try {
				OListContact item = new Gson().fromJson(request.getParameter("data"), OListContact.class);
				int ret = ListsContactsDb.update(_wtd, item);
				
				if (ret==0) throw new Exception("No records updated.");
				
				new JsonResult(item).printTo(out);
				
			} catch(Exception ex) {
				new JsonResult(false,ex.getMessage()).printTo(out);
				ex.printStackTrace();
			}
			
		} else if (crud.equals("delete")) {
			try {
				// The data parameter holds a bare JSON number, for example 42, which is the
				// contact id to delete.
				int id = new Gson().fromJson(request.getParameter("data"), Integer.class);
				int ret = ListsContactsDb.delete(_wtd, id);
				
				if (ret==0) throw new Exception("No records deleted.");
				
				new JsonResult().printTo(out);
				
			} catch(Exception ex) {
				new JsonResult(false,ex.getMessage()).printTo(out);
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Removes every contact of the list named by id while keeping the list itself.
	 */
	public void processEmptyListContacts(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		try {
			int listId = getId(request.getParameter("id"));
			ListsContactsDb.deleteByList(_wtd, listId);
			new JsonResult().printTo(out);

		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		}	
	}
	
	/**
	 * Loads one data-source list on its own connection, closed in finally even when the select
	 * fails.
	 */
	public void processGetDSList(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		
		Connection con = null;
		ODsList item=null;
		
		int id = getId(request.getParameter("id"));
		
		try {
			
				con = _wtd.getConnection();
				
				item=DsListsDb.select(con, id);
				new JsonResult(item).printTo(out);
			
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		} finally{
			DbUtils.closeQuietly(con);
		}

	}
	
	/**
	 * Stores the driver class name, connection URL, credentials and SQL text exactly as sent by
	 * the client.
	 */
	public void processAddDSList(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		ODsList item=new ODsList();
		
		item.description = request.getParameter("description");
		item.driver = request.getParameter("driver");
		item.url = request.getParameter("url");
		item.username = request.getParameter("username");
		item.password = request.getParameter("password");
		item.sql = request.getParameter("sql");
		
		try {
				DsListsDb.insert(_wtd,item);
			
				new JsonResult().printTo(out);
			
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		} 
	}
	
	/**
	 * Same fallback as processUpdateList: without an id the request is handled as an add.
	 */
	public void processUpdateDSList(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String id = request.getParameter("id");
		
		if((id == null) || id.equals("")) {
			processAddDSList(request, response, out);
			return;
		}
		
		ODsList item=new ODsList();
		
		item.id = getId(id);
		item.description = request.getParameter("description");
		
		item.driver = request.getParameter("driver");
		item.url = request.getParameter("url");
		item.username = request.getParameter("username");
		item.password = request.getParameter("password");
		item.sql = request.getParameter("sql");
		
		try {	
					DsListsDb.update(_wtd,item);
				
					new JsonResult().printTo(out);
				
			} catch(Exception ex) {
				new JsonResult(false,ex.getMessage()).printTo(out);
				ex.printStackTrace();
			}
	}
	
	public void processRemoveDSList(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		int id = getId(request.getParameter("id"));
		
		try {
		
			// Only the data-source list row is deleted by this call.
			DsListsDb.delete(_wtd, id);
			new JsonResult().printTo(out);
			
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		}			
	}
	
	/**
	 * Only ClassNotFoundException and SQLException are caught, each mapped to a localized message;
	 * other exceptions leave the handler.
	 */
	public void processTestDSConnection(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		
		String driverClassName = request.getParameter("driver");
		String sourceUrl = request.getParameter("url");
		String user = request.getParameter("username");
		String password = request.getParameter("password");
		
		try {
			// Loading the class by name runs its static initializer, which is how JDBC drivers
			// register with DriverManager before the connection test.
			Class.forName(driverClassName);
			
			DsListsDb.testDataSourceConnection(sourceUrl, user, password);
			new JsonResult().printTo(out);
			
		} catch (ClassNotFoundException ex) {
			String msg=lookupResource(_env.getUserProfile(),"error.dsClassNotFound");
			new JsonResult(false,msg).printTo(out);
			ex.printStackTrace();
		} catch (SQLException ex) {
			String msg=lookupResource(_env.getUserProfile(),"error.dsConnectionTestError");
			new JsonResult(false,msg).printTo(out);
			ex.printStackTrace();
		} 
	}
	
	/**
	 * Previews one page of an external data-source list, optionally narrowed by a saved filter,
	 * along with how many addresses are excluded from it.
	 */
	public void processPreviewDSList(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		Connection con=null;
		ODsList item=null;
		HashSet<String> exclusions=null;
		DbResult<OItem> res=null;
		
		try {
			// A limit of 3 tokens accepts both dslists.7, giving list 7 with no filter, and
			// dslists.7.3, giving list 7 with filter 3.
			String[] tokens=StringUtils.split(request.getParameter("dslists_id"), ".", 3);
			Integer id=Integer.valueOf(tokens[1]);
			Integer filterId=(tokens.length==3) ? Integer.valueOf(tokens[2]) : null;
			Boolean excludedOnly=ServletUtils.getBooleanParameter(request,"excludedOnly",false);
			Integer start=ServletUtils.getIntParameter(request,"start",0);
			Integer limit=ServletUtils.getIntParameter(request,"limit",25);
			String pattern=ServletUtils.getStringParameter(request,"pattern",false);
			// Null-safe: a missing pattern stays null, and a given one is trimmed and lowercased,
			// so "  Ann " becomes "ann".
			pattern=StringUtils.lowerCase(StringUtils.trim(pattern));
			
			con=_wtd.getConnection();
			item=DsListsDb.select(con, id);
			// The driver named in the stored list must be loadable before its source is queried;
			// if it is not, the client gets the localized class-not-found message.
			Class.forName(item.driver);		
			ODsListFilter filter = null;
			if (filterId != null) {
				filter = DsListsFiltersDb.select(con, filterId);
			}
			
			// Fully fetches exclusions from user DB...
			exclusions = ExclusionsDb.selectByKey(con, OExclusion.buildKey(item));
			res = DsListsDb.previewDataSourceWithFilter(item, pattern,filter, exclusions, start, limit);
			// Exclusions count is returned alongside the preview
			int totalExclusions = exclusions.size();
			
			ExtMetaData meta = new ExtMetaData(true);
			meta.setFields(res.fieldsMeta);
			meta.setColumnsInfo(res.columnsMeta);
			new JsonResult(res.items, meta, res.totalCount, start, limit)
					.set("totalExclusions", totalExclusions)
					.printTo(out);
			
		} catch (ClassNotFoundException ex) {
			String msg=lookupResource(_env.getUserProfile(),"error.dsClassNotFound");
			new JsonResult(false,msg).printTo(out);
			ex.printStackTrace();
		} catch (SQLException ex) {
			new JsonResult(false, ex.getMessage()).printTo(out);
			ex.printStackTrace();
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		} finally {
			DbUtils.closeQuietly(con);
		}
	}
	
	/**
	 * Adds or removes one email in the exclusion table of a data-source list, selected by the
	 * exclude flag.
	 */
	public void processToggleExcluded(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		Connection con=null;
		String listId = null;
		String email = null;
		String listKey = null;
		ODsList item=null;
		
		try {
			listId = ServletUtils.getStringParameter(request,"listId",true);
			// listId has the same dslists.7 or dslists.7.3 form as the preview id; only the list
			// part selects the record whose key is used.
			String[] tokens=StringUtils.split(listId, ".", 3);
			Integer id=Integer.valueOf(tokens[1]);
			Integer filterId=(tokens.length==3) ? Integer.valueOf(tokens[2]) : null;
			email = ServletUtils.getStringParameter(request,"email",true);
			Boolean exclude = ServletUtils.getBooleanParameter(request,"exclude",true);
			
			con=_wtd.getConnection();
			item=DsListsDb.select(con, id);
			// Built from the list record, as in the preview, so both handlers read and write the
			// same exclusion rows.
			listKey=OExclusion.buildKey(item);
			
			if (exclude) {
				// Saves exclusion record into db
				ExclusionsDb.insert(con, new OExclusion(listKey, email));
			} else {
				// Removes exclusion record from db
				ExclusionsDb.delete(con, listKey, email);
			}
			
			new JsonResult().printTo(out);
			
		} catch(SQLException ex) {
			new JsonResult(false, ex.getMessage()).printTo(out);
			ex.printStackTrace();
		} catch(Exception ex) {
			new JsonResult(false, ex.getMessage()).printTo(out);
			ex.printStackTrace();
		} finally {
			DbUtils.closeQuietly(con);
		}
	}
	
	/**
	 * crud list returns the exclusions stored under a listKey; crud delete removes one exclusion;
	 * other values write nothing.
	 */
	public void processManageExclusions(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String crud = null;
		Connection con = null;
		ArrayList<JsExclusion> items = null;
		
		try {
			crud = ServletUtils.getStringParameter(request, "crud", true);
			
			if (crud.equals("list")) {
				String listKey = ServletUtils.getStringParameter(request, "listKey", true);
				
				con = _wtd.getConnection();
				items = ExclusionsDb.viewByKey(con, listKey);
				
				new JsonResult(items).printTo(out);
				
			} else if (crud.equals("delete")) {
				String id = JsonResult.gson.fromJson(request.getParameter("data"), String.class);
				String[] tokens = StringUtils.split(id, "|");
				
				con = _wtd.getConnection();
				ExclusionsDb.delete(con, tokens[0], tokens[1]);
				
				new JsonResult().printTo(out);
			}
			
		} catch(Exception ex) {
			logger.error("Error managing exclusions", ex);
			// The client gets only a generic message; the exception detail goes to the log.
			new JsonResult(false, "Error managing exclusions").printTo(out);
		} finally {
			DbUtils.closeQuietly(con);
		}
	}

	/**
	 * Returns every analytics service record as one JSON result.
	 */
	public void processGetAnalyticsServices(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		ArrayList<OAnalyticsService> items=null;
		
		try {
			items = AnalyticsServicesDb.selectAll(_wtd);
			new JsonResult(items).printTo(out);
			
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		} 
	}
	
	/**
	 * Read and delete take the id through getId, so a tree id like anal.4 works; create and update
	 * copy the four form fields, and zero affected rows becomes an error.
	 */
	public void processManageAnalyticsServices(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		ArrayList<OAnalyticsService> items=null;
		OAnalyticsService item=null;
		String crud = request.getParameter("crud");
		

		if (crud.equals("read")) {
			try {
				int id = getId(request.getParameter("id"));
				item = AnalyticsServicesDb.select(_wtd, id);
				
				new JsonResult(item).printTo(out);
				
			} catch(Exception ex) {
				new JsonResult(false,ex.getMessage()).printTo(out);
				ex.printStackTrace();
			} 
		} else if(crud.equals("create")) {
			try {
				item = new OAnalyticsService();
		
				item.aservice = request.getParameter("aservice");
				item.description = request.getParameter("description");
				item.pw_baseurl = request.getParameter("pw_baseurl");
				item.pw_siteid = request.getParameter("pw_siteid");
				
				int ret = AnalyticsServicesDb.insert(_wtd,item);
				if (ret==0) throw new Exception("No records inserted.");
				
				new JsonResult().printTo(out);
				
			} catch(Exception ex) {
				new JsonResult(false,ex.getMessage()).printTo(out);
				ex.printStackTrace();
			}
		} else if(crud.equals("update")) {
			try {
				item = new OAnalyticsService();
			
				item.id = getId(request.getParameter("id"));
				item.aservice = request.getParameter("aservice");
				item.description = request.getParameter("description");
				item.pw_baseurl = request.getParameter("pw_baseurl");
				item.pw_siteid = request.getParameter("pw_siteid");
				
				int ret = AnalyticsServicesDb.update(_wtd,item);
				if (ret==0) throw new Exception("No records updated.");
				
				new JsonResult().printTo(out);
			
			} catch(Exception ex) {
				new JsonResult(false,ex.getMessage()).printTo(out);
				ex.printStackTrace();
			}
		} else if(crud.equals("delete")) {
			try {
				int id = getId(request.getParameter("id"));
				
				int ret = AnalyticsServicesDb.delete(_wtd, id);
				if (ret==0) throw new Exception("No records deleted.");
				
				new JsonResult().printTo(out);
			
			} catch(Exception ex) {
				new JsonResult(false,ex.getMessage()).printTo(out);
				ex.printStackTrace();
			}	
		}
	}

	//Used in dslist filtering to homogenize the sqltypes of fields
	private String homogenizeSQLType(int type) {
		// Groups JDBC type codes into the four query-builder types string, number, boolean and
		// date; any other code, such as a binary column, gives null.
		switch(type) {
			case Types.LONGNVARCHAR:
			case Types.LONGVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.VARCHAR:
			case Types.CHAR:
				return "string";
			case Types.BIGINT:
			case Types.DECIMAL:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.INTEGER:
			case Types.NUMERIC:
			case Types.SMALLINT:
			case Types.TINYINT:
				return "number";
			case Types.BOOLEAN:
				return "boolean";
			case Types.DATE:
			case Types.TIMESTAMP:
				return "date";
			default:
				return null;
		}
	}
	
	/* This method returns the fields of the dslist identified by dsListId
	   with the same format needed by queryBuilder js library 
		( id| value | label | type|optgroup)*/
	public void processGetDSListFilterFields(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		
		Connection con=null;
		ODsList item = null;
		DbResult<OItem> res=null;
		
		// The dsListId may be a tree id such as dslists.7, since getId strips the prefix.
		try {
			Integer dsListId = getId(request.getParameter("dsListId"));
			con = _wtd.getConnection();
			item = DsListsDb.select(con, dsListId);
			
			Class.forName(item.driver);	
			// The preview result is read only for its column metadata, which supplies the
			// filterable fields.
			res = DsListsDb.previewDataSource(item, null, 0, 1, null);
			JsFilterField filter = null;
			ArrayList<JsFilterField> filters = new ArrayList<>();	
			
			for (ExtFieldMeta fm : res.fieldsMeta) {
				// Columns with no type, or whose names begin with @, are never offered as filter
				// fields.
				if ((fm.getType() != null) && !StringUtils.startsWith(fm.getName(),"@")) {
					filter = new JsFilterField();
					filter.id = fm.getName();
					filter.value = fm.getName();
					// The field type is a JDBC type code held as text, parsed back to int;
					// non-numeric text throws and is reported as a generic failure.
					filter.type = homogenizeSQLType(Integer.valueOf(fm.getType()));
					// The raw type code is kept alongside the homogenized one.
					filter.origType = fm.getType();
					filters.add(filter);
				}
			}
			
			new JsonResult(filters).printTo(out);
			
		} catch (ClassNotFoundException ex) {
			String msg=lookupResource(_env.getUserProfile(),"error.dsClassNotFound");
			new JsonResult(false,msg).printTo(out);
			ex.printStackTrace();
		} catch (SQLException ex) {
			new JsonResult(false, ex.getMessage()).printTo(out);
			ex.printStackTrace();
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		} finally {
			DbUtils.closeQuietly(con);
		}
	}
	
	/**
	 * The id is parsed before the try, so a malformed id throws instead of producing JSON.
	 */
	public void processGetDSListFilter(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		
		Connection con = null;
		ODsListFilter item=null;
		
		int id = getId(request.getParameter("id"));
		
		try {
			con = _wtd.getConnection();
			item = DsListsFiltersDb.select(con, id);
			new JsonResult(item).printTo(out);
			
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		} finally {
			DbUtils.closeQuietly(con);
		}

	}
	
	public void processAddDSListFilter(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		ODsListFilter item = new ODsListFilter();
		
		// Parsed with Integer.valueOf rather than getId, so dsListId must be a plain number such
		// as 7, and a bad value throws before the try.
		item.dsListId = Integer.valueOf(request.getParameter("dsListId"));
		item.description = request.getParameter("description");
		item.operator = request.getParameter("operator");
		item.filters = request.getParameter("filters");
		try {
			DsListsFiltersDb.insert(_wtd, item);
			new JsonResult().printTo(out);
			
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		} 
	}
	
	/**
	 * On update only description, operator and filters are set; the filter stays attached to its
	 * list.
	 */
	public void processUpdateDSListFilter(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String id = request.getParameter("id");
		
		if((id == null) || id.equals("")) {
			processAddDSListFilter(request, response, out);
			return;
		}
		
		ODsListFilter item = new ODsListFilter();
		
		item.id = getId(id);
		item.description = request.getParameter("description");
		item.operator = request.getParameter("operator");
		item.filters = request.getParameter("filters");
		
		
		try {	
				DsListsFiltersDb.update(_wtd,item);		
				new JsonResult().printTo(out);
				
			} catch(Exception ex) {
				new JsonResult(false,ex.getMessage()).printTo(out);
				ex.printStackTrace();
			}	
	}
	
	public void processRemoveDSListFilter(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		int id = getId(request.getParameter("id"));
		
		try {
		
			DsListsFiltersDb.delete(_wtd, id);
			new JsonResult().printTo(out);
			
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Builds recipient suggestions for the message editor from plain lists, data-source lists and
	 * their filters, each encoded as a pseudo email address.
	 */
	public void processLookupTemplateContacts(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		ArrayList<OList> lists=null;
		ArrayList<ODsList> dslists=null;
		ArrayList<ODsListFilter> dslistsfilters=null;
		ArrayList<OItem> items=new ArrayList<OItem>();
		String query=request.getParameter("query");
		
		try {		
			// A missing or empty query loads every list, data-source list and filter; otherwise
			// each table is searched by description.
			if ((query==null) || query.equals("")) {
				lists=ListsDb.selectAll(_wtd);
				dslists=DsListsDb.selectAll(_wtd);
				dslistsfilters=DsListsFiltersDb.selectAll(_wtd);
			} else {
				// Spaces become wildcards and the whole query is wrapped in them, so news 2
				// searches %news%2%.
				lists=ListsDb.selectByDescription(_wtd,MessageFormat.format("%{0}%", query.replace(' ', '%')));
				dslists=DsListsDb.selectByDescription(_wtd,MessageFormat.format("%{0}%", query.replace(' ', '%')));
				dslistsfilters=DsListsFiltersDb.selectByDescription(_wtd,MessageFormat.format("%{0}%", query.replace(' ', '%')));
			}
			for(OList item: lists) {
				items.add(new OItem(new String[]{"email"}, new String[]{MessageFormat.format("{0} <{1}@{2}>", item.description, item.id.toString(), "list.nwl")}));
			}
		
			for(ODsList item: dslists) {

				items.add(new OItem(new String[]{"email"}, new String[]{MessageFormat.format("{0} <{1}@{2}>", item.description, item.id.toString(), "sqllist.nwl")}));
				//For each dslist I add as recipient each of its filters
				for (ODsListFilter itemf: dslistsfilters) {
					if (itemf.dsListId.equals(item.id)) {
						String email=MessageFormat.format("{0} ({1}) <{2}.{3}@{4}>", item.description, itemf.description, item.id.toString(), itemf.id.toString(), "sqllist.nwl");
						items.add(new OItem(new String[]{"email"}, new String[]{email}));
					}
				}
			}
			
			// The total sent with the items is their count, since every match is returned at once.
			out.println(JsonResult.gson.toJson(new JsonLegacyMessageEditorRecipients(items,items.size())));  
			
		} catch(SQLException ex) {
			// Only SQLException is caught, and it yields an empty recipient result rather than an
			// error flag.
			out.println(JsonResult.gson.toJson(new JsonLegacyMessageEditorRecipients()));  
		}
	}
	
	/**
	 * Returns the template keys as items, in TEMPLATE_KEYS order.
	 */
	public void processGetTemplateMappings(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		ArrayList<OItem> items=new ArrayList<>();
		
		try {
			for(int i=0;i<TEMPLATE_KEYS.length;i++) {
				items.add(new OItem(TEMPLATE_KEYS[i]));
			}
			new JsonResult(items).printTo(out);
			
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		} 
	}
	
	/**
	 * Lists sheet names of the uploaded workbook; excel opens it as legacy .xls with HSSF, excelx
	 * as .xlsx with XSSF, and any other type is an error.
	 */
	public void processGetIWExcelWorksheets(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		ArrayList<OItem> items=new ArrayList<>();
		String ticket = request.getParameter("ticket");
		String importtype = request.getParameter("importtype");
		FileInputStream fis=null;
		
		try {
			File file=_files.get(ticket);
			if (file==null) throw new Exception("Unable to find uploaded file.");
			fis=new FileInputStream(file);
			Workbook wb=null;
			if (importtype.equals("excel")) wb=new HSSFWorkbook(fis);
			else if (importtype.equals("excelx")) wb=new XSSFWorkbook(fis);
			else throw new Exception(MessageFormat.format("Import type ''{0}'' not recognized.",importtype));
			for(int i=0;i<wb.getNumberOfSheets();i++) {
				items.add(new OItem(wb.getSheetName(i)));
			}
			
			new JsonResult(items).printTo(out);
			
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		} finally {
			closeQuietly(fis);
		}
	}

	/**
	 * Returns the source column names the user can map, taken from the header row, or generated
	 * names when there is no header row.
	 */
	public void processGetIWExcelMappings(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		ArrayList<OItem> items=new ArrayList<>();
		FileInputStream fis=null;
		
		try {
			String ticket = ServletUtils.getStringParameter(request, "ticket", true);
			String importtype = ServletUtils.getStringParameter(request, "importtype", true);
			String sheet = ServletUtils.getStringParameter(request, "sheet", true);
			int firstdatarow = ServletUtils.getIntParameter(request, "firstdatarow", true);
			int headersrow = ServletUtils.getIntParameter(request, "headersrow", -1);
			// A header row of 0 or less, or equal to the first data row, means the file has no
			// header row.
			if (headersrow<=0) headersrow=-1;
			if (headersrow==firstdatarow) headersrow=-1;
			
			File file=_files.get(ticket);
			if (file==null) throw new Exception("Unable to find uploaded file.");
			fis=new FileInputStream(file);
			Workbook wb=null;
			if (importtype.equals("excel")) wb=new HSSFWorkbook(fis);
			else if (importtype.equals("excelx")) wb=new XSSFWorkbook(fis);
			else throw new Exception(MessageFormat.format("Import type ''{0}'' not recognized.",importtype));
			
			Sheet sh = wb.getSheet(sheet);
			if (sh==null) throw new Exception("Unable to find desired sheet.");
			
			String value=null;
			// Rows are 1-based in the request and 0-based in POI; with firstdatarow 2 and
			// headersrow 1 the names come from row index 0, and with no header row from the first
			// data row, index 1.
			int hrIndex=(headersrow==-1) ? firstdatarow-1 : headersrow-1;
			// POI returns null for a row with no cells, which makes the loop throw and the client
			// get a failure.
			Row hrow = sh.getRow(hrIndex);
			for(Cell cell: hrow) {
				value=formatter.formatCellValue(cell);
				if (headersrow==-1) {
					int index=cell.getColumnIndex();
					// Without a header row, columns are named from their letters: index 0 gives
					// col_A and index 27 gives col_AB, matching the keys built during import.
					items.add(new OItem(MessageFormat.format("col_{0}",CellReference.convertNumToColString(index))));
				} else if (!value.isEmpty()) {
					items.add(new OItem(value));
				}
			}
			
			new JsonResult(items).printTo(out);
			
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		} finally {
			closeQuietly(fis);
		}
	}
	
	/**
	 * Reads pairs mappings-0-tfield and mappings-0-sfield, then index 1 and so on, stopping at the
	 * first missing tfield or after 1000 pairs.
	 */
	private ArrayList<OItem> buildMappingsFromRequest(HttpServletRequest request) {
		ArrayList<OItem> mappings=new ArrayList<>();
		String tfield=null, sfield=null;
		
		for(int i=0;i<1000;i++) {
			tfield=request.getParameter("mappings-"+i+"-tfield");
			if (tfield==null) return mappings;
			sfield=request.getParameter("mappings-"+i+"-sfield");
			mappings.add(new OItem(new String[]{"tfield","sfield"},new String[]{tfield,sfield}));
		}
		return mappings;
	}
	
	/**
	 * Imports the chosen sheet into a list: builds a header name to column index map, turns each
	 * data row into a contact through the mappings, then stores all parsed contacts in one bulk
	 * insert.
	 */
	public void processIWDoExcelImport(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		ArrayList<OItem> mappings=null;
		HashMap<String, Integer> headersIndexes=null;
		Cell cell=null;
		Sheet sh=null;
		ArrayList<OListContact> items=new ArrayList<>();
		OListContact item=null;
		StringBuilder sbDebugLog=null;
		FileInputStream fis=null;
		
		try {
			int lists_id = getId(request.getParameter("lists_id"));
			String ticket = ServletUtils.getStringParameter(request, "ticket", true);
			String importtype = ServletUtils.getStringParameter(request, "importtype", true);
			String sheet = ServletUtils.getStringParameter(request, "sheet", true);
			int firstdatarow = ServletUtils.getIntParameter(request, "firstdatarow", true);
			int headersrow = ServletUtils.getIntParameter(request, "headersrow", -1);
			if (headersrow<=0) headersrow=-1;
			if (headersrow==firstdatarow) headersrow=-1;
			// lastdatarow is 1-based and inclusive; 0 or less means read to the end of the sheet.
			int lastdatarow = ServletUtils.getIntParameter(request, "lastdatarow", -1);
			if (lastdatarow<=0) lastdatarow=-1;
			String importmode = ServletUtils.getStringParameter(request, "importmode", true);
			
			File file=_files.get(ticket);
			if (file==null) throw new Exception("Unable to find uploaded file.");
			fis=new FileInputStream(file);
			Workbook wb=null;
			if (importtype.equals("excel")) wb=new HSSFWorkbook(fis);
			else if (importtype.equals("excelx")) wb=new XSSFWorkbook(fis);
			else throw new Exception(MessageFormat.format("Import type ''{0}'' not recognized.",importtype));
			
			sh = wb.getSheet(sheet);
			if (sh==null) throw new Exception("Unable to find desired sheet.");
			
			mappings=buildMappingsFromRequest(request);
			headersIndexes=new HashMap<>();
			String value=null;
			int hrIndex=(headersrow==-1) ? firstdatarow-1 : headersrow-1;
			Row hrow = sh.getRow(hrIndex);
			for(Cell scell: hrow) {
				value=formatter.formatCellValue(scell);
				if (headersrow==-1) {
					int index=scell.getColumnIndex();
					// Keys use the same col_A style names that processGetIWExcelMappings offered,
					// so the client's choices resolve here.
					headersIndexes.put(MessageFormat.format("col_{0}",CellReference.convertNumToColString(index)), index);
				} else if (!value.isEmpty()) {
					headersIndexes.put(value, scell.getColumnIndex());
				}
			}
			
			sbDebugLog=new StringBuilder();
			int total=0;
			int processed=0;
			for(Row row: sh) {
				// With lastdatarow 10 the loop stops at row index 10, which is sheet row 11; the
				// POI row iterator visits only rows that exist.
				if ((lastdatarow != -1) && (row.getRowNum() > lastdatarow-1)) break;
				
				// Rows above the first data row, including a header row, are passed over without
				// counting.
				if (row.getRowNum() >= firstdatarow-1) {
					item=new OListContact();
					item.lists_id=lists_id;
					try {
						for(OItem mapping: mappings) {
							String sfield=mapping.get("sfield").toString();
							// A mapping whose source field is left empty is ignored.
							if (sfield.isEmpty()) continue;
							// A source name missing from the header map yields null, and unboxing
							// it throws, so that row is logged and skipped.
							int index=headersIndexes.get(sfield);
							String smapping=mapping.get("tfield").toString();
							cell=row.getCell(index);
							// An absent cell leaves the target field unset rather than empty.
							if (cell!=null) fillListContactByMapping(item,smapping,formatter.formatCellValue(cell));
						}
						items.add(item);
						processed++;
					} catch(Exception ex) {
						ex.printStackTrace();
						FillIWDebugLog(sbDebugLog,row.getRowNum()+1,item.email);
					}
					total++;
				}
			}
			
			// In copy mode the list is emptied first, so the import replaces it; other modes
			// append. Clearing happens only after every row is parsed.
			if (importmode.equals("copy")) ListsContactsDb.deleteByList(_wtd, lists_id);
			int imported=ListsContactsDb.bulkInsert(_wtd,items);
			
			StringBuilder sbLog=new StringBuilder();
			// Skipped is attempted minus parsed rows: 100 attempted with 97 parsed reports 3
			// skipped.
			FillIWLog(sbLog,total,total-processed,imported,sbDebugLog.toString());
			new JsonResult(sbLog.toString()).printTo(out);
			
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		} finally {
			closeQuietly(fis);
		}
	}
	
	/**
	 * The placeholders are reordered: label, row number, invalid-address label, then the email in
	 * brackets; rowNumber is formatted as a number, so 1234 can print as 1,234 depending on the
	 * default locale.
	 */
	private void FillIWDebugLog(StringBuilder sb,int rowNumber,String email) {
		sb.append(MessageFormat.format(" {2} {0}: {3} [{1}]\n", rowNumber, email, lookupResource(_env.getUserProfile(),"iw.logRow"), lookupResource(_env.getUserProfile(),"iw.logInvalidAddress")));
	}
	
	/**
	 * Writes the three counts with localized labels, followed by the per-row error lines gathered
	 * during the import.
	 */
	private void FillIWLog(StringBuilder sb,int total,int skipped,int imported,String debugInfo) {
		sb.append(MessageFormat.format(" {1}: {0}\n",total, lookupResource(_env.getUserProfile(),"iw.logTotalRecords")));
		sb.append(MessageFormat.format(" {1}: {0}\n",skipped,lookupResource(_env.getUserProfile(),"iw.logSkippedRecords")));
		sb.append(MessageFormat.format(" {1}: {0}\n",imported,lookupResource(_env.getUserProfile(),"iw.logImportedRecords")));
		sb.append(MessageFormat.format("\n {0}:\n\n",lookupResource(_env.getUserProfile(),"iw.logErrorDetails")));
		sb.append(debugInfo);
	}
	
	/**
	 * Offers three encoding codes, with 65001 preselected; getIWCharset turns the chosen code into
	 * a Charset.
	 */
	public void processGetIWTextEncodings(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		ArrayList<OItem> items=new ArrayList<>();
		
		try {
			items.add(new OItem("1250", "1250 (ANSI - Central Europe)"));
			items.add(new OItem("20127", "20127 (US - ASCII)"));
			items.add(new OItem("65001", "65001 (UTF8)"));
			new JsonResult(items,items.size()).setSelected("65001").printTo(out);
			
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		}
	}
	
	/** The charset of an encoding code of GetIWTextEncodings. */
	private static Charset getIWCharset(String encoding) {
		// 1250 maps to windows-1250 and 20127 to US-ASCII; any other code, 65001 included, falls
		// back to UTF-8.
		if (encoding.equals("1250")) return Charset.forName("windows-1250");
		if (encoding.equals("20127")) return StandardCharsets.US_ASCII;
		return StandardCharsets.UTF_8;
	}
	
	/**
	 * Each template key is returned as a target field with a null source, ready for the client to
	 * fill in.
	 */
	public void processGetIWMappings(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		ArrayList<OItem> items=null;
		
		try {
			items=buildIWAvailableMappings(TEMPLATE_KEYS);
			new JsonResult(items).printTo(out);
			
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		}
	}
	
	public void processGetIWFileMappings(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String importtype = request.getParameter("importtype");
		// An import type other than text, excel or excelx writes no response, and a missing type
		// throws.
		if (importtype.equals("text")) this.processGetIWTextMappings(request,response,out);
		else if (importtype.equals("excel") || importtype.equals("excelx")) this.processGetIWExcelMappings(request,response,out);
	}	
	
	/**
	 * Reads the delimited file up to its header line and returns column names, or generated names
	 * when there is no header row.
	 */
	public void processGetIWTextMappings(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		ArrayList<OItem> items=new ArrayList<>();
		CsvListReader csvlr=null;
		
		try {
			String ticket = ServletUtils.getStringParameter(request, "ticket", true);
			String delimtertype = ServletUtils.getStringParameter(request, "delimtertype", true);
			String separatortype = ServletUtils.getStringParameter(request, "separatortype", true);
			String textqualifier = ServletUtils.getStringParameter(request, "textqualifier", true);
			int firstdatarow = ServletUtils.getIntParameter(request, "firstdatarow", true);
			int headersrow = ServletUtils.getIntParameter(request, "headersrow", -1);
			if (headersrow<=0) headersrow=-1;
			if (headersrow==firstdatarow) headersrow=-1;
			// Defaults to 65001, which getIWCharset reads as UTF-8.
			String encoding = ServletUtils.getStringParameter(request, "encoding", "65001");
			
			File file=_files.get(ticket);
			if (file==null) throw new Exception("Unable to find uploaded file.");
			CsvPreference csvp=buildCsvPreference(delimtertype,textqualifier,separatortype);
			csvlr=new CsvListReader(new FileReader(file,getIWCharset(encoding)),csvp);
			List<String> line=null;
			int hrIndex=(headersrow==-1) ? firstdatarow-1 : headersrow-1;
			
			while((line = csvlr.read()) != null) {
				// The reader's line number is 1-based, so subtracting 1 compares it with the
				// 0-based header index.
				if ((csvlr.getLineNumber()-1) != hrIndex) continue;
				for(int i=0;i<line.size();i++) {
					// Generated text columns are numbered from 1, giving col_1 and col_2, unlike
					// the lettered Excel names.
					if (headersrow==-1) items.add(new OItem(MessageFormat.format("col_{0}", i+1)));
					else items.add(new OItem(line.get(i)));
				}
				// Only the header line is needed, so reading stops there.
				break;
			}
			
			new JsonResult(items).printTo(out);
			
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		} finally {
			closeQuietly(csvlr);
		}
	}
	
	/**
	 * Chooses the text or Excel importer from importtype; any other value writes nothing.
	 */
	public void processIWDoImport(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String importtype = request.getParameter("importtype");
		
		if (importtype.equals("text")) this.processIWDoTextImport(request,response,out);
		else if (importtype.equals("excel") || importtype.equals("excelx")) this.processIWDoExcelImport(request,response,out);
	}
	
	public void processTest(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		new JsonResult().printTo(out);
	}
	
	/**
	 * Imports a delimited file into a list in two passes: the first finds the header line to map
	 * column names to indexes, the second reads the data lines into contacts.
	 */
	public void processIWDoTextImport(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		ArrayList<OItem> mappings=null;
		HashMap<String, Integer> headersIndexes=null;
		ArrayList<OListContact> items=new ArrayList<>();
		OListContact item=null;
		StringBuilder sbDebugLog=null;
		StringBuilder sbLog=null;
		CsvListReader csvlr=null;
		
		try {
			int lists_id = getId(request.getParameter("lists_id"));
			String ticket = ServletUtils.getStringParameter(request, "ticket", true);
			String filename = ServletUtils.getStringParameter(request, "filename", true);
			// Unlike the mappings step, encoding is required here, with no default.
			String encoding = ServletUtils.getStringParameter(request, "encoding", true);
			String delimtertype = ServletUtils.getStringParameter(request, "delimtertype", true);
			String separatortype = ServletUtils.getStringParameter(request, "separatortype", true);
			String textqualifier = ServletUtils.getStringParameter(request, "textqualifier", true);
			int firstdatarow = ServletUtils.getIntParameter(request, "firstdatarow", true);
			int headersrow = ServletUtils.getIntParameter(request, "headersrow", -1);
			if (headersrow<=0) headersrow=-1;
			if (headersrow==firstdatarow) headersrow=-1;
			int lastdatarow = ServletUtils.getIntParameter(request, "lastdatarow", -1);
			if (lastdatarow<=0) lastdatarow=-1;
			String importmode = ServletUtils.getStringParameter(request, "importmode", true);
			
			File file=_files.get(ticket);
			if (file==null) throw new Exception("Unable to find uploaded file.");
			CsvPreference csvp=buildCsvPreference(delimtertype,textqualifier,separatortype);
			csvlr=new CsvListReader(new FileReader(file,getIWCharset(encoding)),csvp);
			
			mappings=buildMappingsFromRequest(request);
			List<String> line = null;
			headersIndexes=new HashMap<String, Integer>();
			int hri=(headersrow==-1) ? firstdatarow-1 : headersrow-1;
			
			while((line = csvlr.read()) != null) {
				if ((csvlr.getLineNumber()-1) != hri) continue;
				
				for(int i=0;i<line.size();i++) {
					if (headersrow==-1) headersIndexes.put(MessageFormat.format("col_{0}",i+1), i);
					else headersIndexes.put(line.get(i), i);
				}
				break;
			}
			
			// The reader cannot rewind, so it is closed and reopened to read data from the first
			// line.
			csvlr.close();
			csvlr=new CsvListReader(new FileReader(file,getIWCharset(encoding)),csvp);
			sbDebugLog=new StringBuilder();
			int total=0;
			int processed=0;
			
			while(((line = csvlr.read()) != null) && ((lastdatarow==-1) || (csvlr.getLineNumber() <= lastdatarow))) {
				// This equals lineNumber >= firstdatarow, so with firstdatarow 2 the first line,
				// usually the header, is skipped.
				if ((csvlr.getLineNumber()-1) >= firstdatarow-1) {
					item=new OListContact();
					item.lists_id=lists_id;
					try {
						for(OItem mapping: mappings) {
							String sfield=mapping.get("sfield").toString();
							if (sfield.isEmpty()) continue;
							// An unknown source name throws on unboxing, and a line shorter than
							// the mapped index throws in get; both send the row to the error log.
							int index=headersIndexes.get(sfield);
							fillListContactByMapping(item,mapping.get("tfield").toString(),line.get(index));
						}
						items.add(item);
						processed++;
					} catch(Exception ex) {
						// Unlike the Excel import, the exception is not printed; the row's line
						// number and partial email are logged.
						FillIWDebugLog(sbDebugLog,csvlr.getLineNumber(),item.email);
					}
					total++;
				}
			}
			
			// As in the Excel import, copy mode clears the list only after the whole file has been
			// parsed.
			if (importmode.equals("copy")) ListsContactsDb.deleteByList(_wtd, lists_id);
			int imported=ListsContactsDb.bulkInsert(_wtd,items);
			
			sbLog=new StringBuilder();
			FillIWLog(sbLog,total,total-processed,imported,sbDebugLog.toString());
			new JsonResult(sbLog.toString()).printTo(out);
			
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		} finally {
			closeQuietly(csvlr);
		}
	}
	
	/**
	 * Copies one trimmed value into the contact field named by the template key; a null value
	 * becomes an empty string, and an unmatched key, such as PASSWORD, changes nothing.
	 */
	private void fillListContactByMapping(OListContact item, String mapping, Object value) throws AddressException, Exception {
		if (value==null) value="";
		
		if (mapping.equals(EMAIL_TEMPLATE_KEY)) {
			// The email is stored before it is checked, so the error log shows the rejected text.
			item.email=value.toString().trim();
			// The InternetAddress constructor throws AddressException on invalid syntax; since it
			// also accepts a bare local name, the @ check that follows is still needed.
			InternetAddress ia=new InternetAddress(value.toString().trim());
			if (!item.email.contains("@")) throw new Exception("Malformed email address; it does not contains '@' character.");
		} else if (mapping.equals(FIRSTNAME_TEMPLATE_KEY)) {
			item.firstname=value.toString().trim();
		} else if (mapping.equals(LASTNAME_TEMPLATE_KEY)) {
			item.lastname=value.toString().trim();
		} else if (mapping.equals(COMPANY_TEMPLATE_KEY)) {
			item.company=value.toString().trim();
		} else if (mapping.equals(ADDRESS_TEMPLATE_KEY)) {
			item.address=value.toString().trim();
		} else if (mapping.equals(CITY_TEMPLATE_KEY)) {
			item.city=value.toString().trim();
		} else if (mapping.equals(STATE_TEMPLATE_KEY)) {
			item.state=value.toString().trim();
		} else if (mapping.equals(COUNTRY_TEMPLATE_KEY)) {
			item.country=value.toString().trim();
		} else if (mapping.equals(TELEPHONE_TEMPLATE_KEY)) {
			item.telephone=value.toString().trim();
		} else if (mapping.equals(FAX_TEMPLATE_KEY)) {
			item.fax=value.toString().trim();
		} else if (mapping.equals(MOBILE_TEMPLATE_KEY)) {
			item.mobile=value.toString().trim();
		} else if (mapping.equals(WEBSITE_TEMPLATE_KEY)) {
			item.website=value.toString().trim();
		} else if (mapping.equals(ACTIVITY_TEMPLATE_KEY)) {
			item.activity=value.toString().trim();
		} else if (mapping.equals(SECTOR_TEMPLATE_KEY)) {
			item.sector=value.toString().trim();
		} else if (mapping.equals(AGE_TEMPLATE_KEY)) {
			item.age=value.toString().trim();
		} else if (mapping.equals(CUSTOM_1_TEMPLATE_KEY)) {
			item.custom1=value.toString().trim();
		} else if (mapping.equals(CUSTOM_2_TEMPLATE_KEY)) {
			item.custom2=value.toString().trim();
		} else if (mapping.equals(CUSTOM_3_TEMPLATE_KEY)) {
			item.custom3=value.toString().trim();
		} else if (mapping.equals(CUSTOM_4_TEMPLATE_KEY)) {
			item.custom4=value.toString().trim();
		} else if (mapping.equals(CUSTOM_5_TEMPLATE_KEY)) {
			item.custom5=value.toString().trim();
		} else if (mapping.equals(CUSTOM_6_TEMPLATE_KEY)) {
			item.custom6=value.toString().trim();
		} else if (mapping.equals(CUSTOM_7_TEMPLATE_KEY)) {
			item.custom7=value.toString().trim();
		} else if (mapping.equals(CUSTOM_8_TEMPLATE_KEY)) {
			item.custom8=value.toString().trim();
		} else if (mapping.equals(CUSTOM_9_TEMPLATE_KEY)) {
			item.custom9=value.toString().trim();
		} else if (mapping.equals(CUSTOM_10_TEMPLATE_KEY)) {
			item.custom10=value.toString().trim();
		}
	}
	
	/**
	 * Reads the multipart request up to the first file part with a non-empty name and records it
	 * under the ticket parameter for later wizard steps.
	 */
	public void processUploadIWFile(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
	
		MultipartIterator miter = null;
		MultipartElement mel = null;
		String ticket = request.getParameter("ticket");
		
		try {
			miter=new MultipartIterator(request, 65536, _wtd.getMaxAttachmentSize(), _env.getAttachDir());
			while((mel=miter.getNextElement()) != null) {
				if (mel.isFile() && (mel.getFileName()!=null) && (mel.getFileName().length()>0)) {
					break;
				}
			}
			
			// Without a ticket the file is not recorded, though success is still returned; if no
			// file part was found, mel is null and storing it throws.
			if (ticket != null && !ticket.equals("")) {
				storeUploadedFile(ticket, mel.getFile());
			}
			
			new JsonResult().printTo(out);
			
		} catch(Exception ex) {
			new JsonResult(false,ex.getMessage()).printTo(out);
			ex.printStackTrace();
		} 
	}
	
	private CsvPreference buildCsvPreference(String fieldDelimter,String textQualifier,String recordSeparator) {
		int delimiterChar;
		// Character codes: tab is 9, comma 44, space 32; any other value selects the semicolon,
		// 59.
		if (fieldDelimter.equals("tab")) delimiterChar=9;
		else if (fieldDelimter.equals("comma")) delimiterChar=44;
		else if (fieldDelimter.equals("space")) delimiterChar=32;
		else delimiterChar=59;
		
		char quoteChar;
		// With no qualifier a space is used as the quote character, except when the delimiter
		// itself is a space, where the NUL character is used so the two never coincide.
		if (textQualifier.equals("none")) quoteChar=(delimiterChar==32) ? '\0' : ' ';
		else if (textQualifier.equals("quote")) quoteChar='\'';
		else quoteChar='"';
		
		String endOfLineSymbols;
		// CR and LF select a single character; any other value selects CRLF.
		if (recordSeparator.equals("CR")) endOfLineSymbols="\r";
		else if (recordSeparator.equals("LF")) endOfLineSymbols="\n";
		else endOfLineSymbols="\r\n";
		
		return new CsvPreference.Builder(quoteChar,delimiterChar,endOfLineSymbols).build();
	}
	
	/**
	 * Builds one target and source pair per key with an empty source; a null array gives an empty
	 * list.
	 */
	private ArrayList<OItem> buildIWAvailableMappings(String[] mappings) {
		ArrayList<OItem> items=new ArrayList<>();
		
		if (mappings!=null) {
			for(int i=0;i<mappings.length;i++) {
				items.add(new OItem(new String[]{"tfield", "sfield"}, new String[]{mappings[i],null}));
			}
		}
		return items;
	}
	
	/**
	 * Puts the file in the instance map, replacing any file already stored under that ticket.
	 */
	private void storeUploadedFile(String key, File file) {
		_files.put(key, file);
	}
	
	private File getUploadedFile(String key) {
		return _files.get(key);
	}
	
	/**
	 * Accepts null, and logs a failing close instead of throwing, so cleanup in a finally block
	 * cannot hide the original result.
	 */
	private static void closeQuietly(Closeable c) {
		if (c==null) return;
		try {
			c.close();
		} catch(Exception ex) {
			logger.error("Unable to close resource.", ex);
		}
	}
	
}
