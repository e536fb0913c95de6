/*
 * Collects the string keys that the DRM module uses to fetch its display text, as public
 * compile-time constants grouped by screen or feature. It also has three static helpers that build
 * month and day keys by appending a suffix the caller supplies. Nothing here resolves a key or
 * keeps state. A caller passes one of these strings to a lookup, which must hold an entry with
 * exactly the same spelling. Most keys start with drm., but the error, service tree, import log,
 * planning mail and public calendar keys each use their own prefix.
 */
package com.evvivio.webtop.drm;

/**
 * Each field is a static final String set from a literal, so Java treats it as a compile-time
 * constant and copies the value into every class that reads it. A changed key value therefore
 * reaches those classes only when they are rebuilt as well.
 */
public class DrmLocaleKey {

	
	//DRMMenu
	public static final String ADD = "drm.add";
	public static final String SEARCH = "drm.search";
	public static final String ALL = "drm.all";
	/**
	 * HIGH, MEDIUM, LOW and OPEN, INPROCESS, CLOSE are six independent keys. No helper derives
	 * them from a level or state value, so adding another one takes both a new constant and a new
	 * resource entry.
	 */
	public static final String HIGH = "drm.high";
	public static final String MEDIUM = "drm.medium";
	public static final String LOW = "drm.low";
	public static final String OPEN = "drm.open";
	public static final String INPROCESS = "drm.inprocess";
	public static final String CLOSE = "drm.close";
	
	public static final String CATEGORIES = "drm.categories";
	public static final String TABLES = "drm.tables";
	public static final String INUSE = "drm.inuse";
	public static final String IN = "drm.in";
	public static final String OUT = "drm.out";
	
	public static final String FOLDERS = "drm.folders";
	public static final String SIS = "drm.sis";
	public static final String SISFOLDER = "drm.sisfolder";
	
	public static final String TRACKING = "drm.tracking";
	public static final String GROUPS = "drm.groups";
	/**
	 * The constant name is plural but the stored key is drm.trackingprofile, singular. The
	 * resource entry has to follow the key string, not the constant name.
	 */
	public static final String TRACKINGPROFILES = "drm.trackingprofile";
	
	//DOC
	public static final String DATE = "drm.date";
	public static final String COMPANY = "drm.company";
	public static final String ADDRESS = "drm.address";
	public static final String CAP = "drm.cap";
	public static final String CITY = "drm.city";
	public static final String PROV = "drm.prov";
	public static final String PIVA = "drm.piva";
	public static final String CF = "drm.cf";
	public static final String PHONE = "drm.phone";
	public static final String FAX = "drm.fax";
	public static final String REA = "drm.rea";
	public static final String REGIMP = "drm.regimp";
	public static final String SETTINGS = "drm.settings";
	public static final String MAIL = "drm.mail";
	
	public static final String VISIT = "drm.visit";
	
	/**
	 * The l_ in these keys sets them apart from the plain keys above. L_DATE gives drm.l_date
	 * while DATE gives drm.date, and each needs its own entry.
	 */
	public static final String L_CUSTOMER = "drm.l_customer";
	public static final String L_CUSTOMER_ACT = "drm.l_cust_act";
	public static final String L_DATE_V = "drm.l_date_v";
	
	public static final String L_LOCATION = "drm.l_location";
	public static final String L_FROM = "drm.l_from";
	public static final String L_TO = "drm.l_to";
    public static final String L_INTERLOCUTOR = "drm.l_interlocutor";
	
	public static final String L_PERFORMED_BY = "drm.l_performed_by"; 
	public static final String L_PERFORMED_WITH = "drm.l_performed_with";
	public static final String L_POS = "drm.l_pos";
	public static final String L_TARGET = "drm.l_target";
	public static final String L_RESULT = "drm.l_result";
	public static final String L_DISCOVERIES = "drm.l_discoveries";
	public static final String L_ACTIONS = "drm.l_actions";
	public static final String L_POTENTIALITY = "drm.l_potentiality";
	/**
	 * The key drops the underscore that the constant name has: L_COMPILED_BY maps to
	 * drm.l_compiledby.
	 */
	public static final String L_COMPILED_BY = "drm.l_compiledby";
	public static final String L_SIGN = "drm.l_sign";
	public static final String L_DATE = "drm.l_date";
	public static final String L_NOTE = "drm.l_note";
	public static final String VISITCARD = "drm.visitcard";
	public static final String EVISIT = "drm.evisit";
	
	/**
	 * The _actions variants repeat the visit field keys under distinct strings, for example
	 * drm.l_date_v against drm.l_date_v_actions, so the two texts can differ in each locale.
	 */
	public static final String L_DATE_V_ACTIONS ="drm.l_date_v_actions";
	public static final String L_LOCATION_ACTIONS = "drm.l_location_actions";
	public static final String L_FROM_ACTIONS = "drm.l_from_actions";
	public static final String L_TO_ACTIONS = "drm.l_to_actions";
	public static final String L_INTERLOCUTOR_ACTIONS = "drm.l_interlocutor_actions";
	 
	public static final String ENABLEPROGRAMS = "drm.enableprograms";
	public static final String TIMETABLE = "drm.timetable";
	public static final String TIMETABLE_REPORT = "drm.timetable_report";
	public static final String ADDTIMETABLE = "drm.addtimetable";
	
	public static final String NEWSLETTER = "drm.newsletter";
	/**
	 * These suffixes keep their mixed case, as in drm.tA and drm.tHA, and must be written the same
	 * way wherever the key is stored.
	 */
	public static final String TA = "drm.tA";
	public static final String TB = "drm.tB";
	public static final String TC = "drm.tC";
	public static final String TD = "drm.tD";
	public static final String TE = "drm.tE";
	public static final String TV = "drm.tV";
	public static final String THA = "drm.tHA";
	public static final String THB = "drm.tHB";
	public static final String THC = "drm.tHC";
	
	/**
	 * NEWSLETTER_INBOX through NEWSLETTER_ANALYTICS_SERVICES share their eight suffixes with the
	 * eight SERVICE_TREE_ keys below: inbox, sent, out, trash, drafts, lists, dslists and
	 * aservices. They sit under different prefixes, so the same folder can carry two separate
	 * texts.
	 */
	public static final String NEWSLETTER_INBOX = "drm.newsletter_inbox";
	public static final String NEWSLETTER_SENT = "drm.newsletter_sent";
	public static final String NEWSLETTER_OUT = "drm.newsletter_out";
	public static final String NEWSLETTER_TRASH = "drm.newsletter_trash";
	public static final String NEWSLETTER_DRAFTS = "drm.newsletter_drafts";
	public static final String NEWSLETTER_LISTS = "drm.newsletter_lists";
	public static final String NEWSLETTER_DS_LISTS = "drm.newsletter_dslists";
	public static final String NEWSLETTER_ANALYTICS_SERVICES = "drm.newsletter_aservices";
	
	/**
	 * ADDLIST, ADDSLIST and ADDASERVICE pair by suffix with MANAGELIST, MANAGESLIST and
	 * MANAGEASERVICE. Each of the six is its own entry.
	 */
	public static final String NEWSLETTER_ADDLIST = "drm.newsletter_addlist";
	public static final String NEWSLETTER_ADDSLIST = "drm.newsletter_addslist";
	public static final String NEWSLETTER_ADDASERVICE = "drm.newsletter_addaservice";
	
	public static final String NEWSLETTER_MANAGELIST = "drm.newsletter_managelist";
	public static final String NEWSLETTER_MANAGESLIST = "drm.newsletter_manageslist";
	public static final String NEWSLETTER_MANAGEASERVICE = "drm.newsletter_manageaservice";
	
	/**
	 * These two are the only keys in the class with the error. prefix rather than drm.
	 */
	public static final String DS_CLASS_LOOKUP_ERROR = "error.dsClassNotFound";
	public static final String DS_CONNECTION_TEST_ERROR = "error.dsConnectionTestError";
	
	public static final String SERVICE_TREE_INBOX = "service.tree.inbox";			
	public static final String SERVICE_TREE_SENT = "service.tree.sent";
	public static final String SERVICE_TREE_OUT = "service.tree.out";
	public static final String SERVICE_TREE_TRASH = "service.tree.trash";
	public static final String SERVICE_TREE_DRAFTS = "service.tree.drafts";
	public static final String SERVICE_TREE_LISTS = "service.tree.lists";
	public static final String SERVICE_TREE_DS_LISTS = "service.tree.dslists";
	public static final String SERVICE_TREE_ANALYTICS_SERVICES = "service.tree.aservices";			
	/**
	 * The six IW_LOG_ keys are the only ones with the iw. prefix. They sit right after the service
	 * tree block with no gap, but they form a separate namespace.
	 */
	public static final String IW_LOG_TOTAL_RECORDS = "iw.logTotalRecords";
	public static final String IW_LOG_SKIPPED_RECORDS = "iw.logSkippedRecords";
	public static final String IW_LOG_IMPORTED_RECORDS = "iw.logImportedRecords";
	public static final String IW_LOG_ERROR_DETAILS = "iw.logErrorDetails";
	public static final String IW_LOG_ROW = "iw.logRow";
	public static final String IW_LOG_INVALID_ADDRESS = "iw.logInvalidAddress";
	
	/**
	 * Builds a month key by plain concatenation with no separator. MONTHNAME("1") gives
	 * drm.monthNames1 and MONTHNAME("Jan") gives drm.monthNamesJan, so callers must pass a suffix
	 * in the format the resource uses. A null argument yields drm.monthNamesnull, because Java
	 * string concatenation turns null into the text null. Being a method, its result is built at
	 * each call rather than copied into callers.
	 */
	public static String MONTHNAME(String m) {
		
		return("drm.monthNames" + m);
	}
	
	/**
	 * This is the only key in the class with a hyphen in it, drm.newsletter_action-new.
	 */
	public static final String NEWSLETTER_NEW = "drm.newsletter_action-new";
	public static final String EXPENSE = "drm.expense";
	public static final String EURO = "drm.euro";
	public static final String ADDEXPENSE = "drm.addexpense";
	/**
	 * LREPORTWORK through SIGNUSER form a run apart from the L_ block further down. LRIF is
	 * drm.lrif while L_RIF is drm.l_rif, and LWORKPERFORMED is drm.lworkperformed while
	 * L_WORKPERFORMED is drm.l_workperformed, so these near-twin names point at different entries.
	 */
	public static final String LREPORTWORK = "drm.lreportwork";
	public static final String LRIF = "drm.lrif";
	/**
	 * The constant name has no underscore, yet its key does: LREFERENCE maps to drm.l_reference.
	 */
	public static final String LREFERENCE = "drm.l_reference";
	public static final String LWORKPERFORMED = "drm.lworkperformed";
	public static final String LCLASSCHARGE = "drm.lclasscharge";
	public static final String LHOURCHARGE = "drm.lhourcharge";
	public static final String LINTERESSED = "drm.linteressed";
	public static final String LCOMPLHOUR = "drm.lcomplhour";
	public static final String LNGGTRASFERT = "drm.lnggtrasfert";
	public static final String LNOTEUSER = "drm.lnoteuser";
	public static final String LSIGNCHARGE = "drm.lsigncharge";
	/**
	 * LDATE gives drm.ldate and L_DATE gives drm.l_date. They are two separate entries.
	 */
	public static final String LDATE = "drm.ldate";
	public static final String SIGNUSER = "drm.signuser";
	
	public static final String REFUND = "drm.refund";
	public static final String NR = "drm.nr";
	public static final String MONTH = "drm.month";
	public static final String FOR = "drm.for";
	public static final String DAY = "drm.day";
	public static final String DESCRIPTION = "drm.description";
	/**
	 * KM, KMCOST and AMOUNTKM map to three distinct keys, drm.km, drm.kmcost and drm.amountkm, and
	 * none is derived from another.
	 */
	public static final String KM = "drm.km";
	public static final String STAY = "drm.stay";
	public static final String HIGHWAY = "drm.highway";
	public static final String PARK = "drm.park";
	public static final String MEALS = "drm.meals";
	public static final String KMCOST = "drm.kmcost";
	public static final String NOMINATIVE = "drm.nominative";
	public static final String ADVANCE = "drm.advance";
	public static final String AMOUNTKM = "drm.amountkm";
	public static final String OTHER = "drm.other";
	public static final String TOTAL = "drm.total";
	public static final String LICENSED = "drm.licensed";
	public static final String SUBADVANCE = "drm.subadvance";

	
	
	
	/**
	 * This L_ run mirrors LCLASSCHARGE, LHOURCHARGE and LINTERESSED above, but adds an underscore
	 * after l in each key, so both sets need their own entries.
	 */
	public static final String L_CITY = "drm.l_city";
	public static final String L_RIF = "drm.l_rif";
	public static final String L_WORKPERFORMED = "drm.l_workperformed";
	public static final String L_CLASSCHARGE = "drm.l_classcharge";
	public static final String L_HOURCHARGE = "drm.l_hourcharge";
    public static final String L_INTERESSED = "drm.l_interessed";
	
	public static final String GENERICDOCUMENT = "drm.genericdocument"; 
	public static final String ADDGENERICDOCUMENT = "drm.addgenericdocument"; 
	
	public static final String SEARCHGENERICDOCUMENT = "drm.searchgenericdocument";
	/**
	 * The key string has three t's in setttings. Lookups compare the literal, so the stored entry
	 * must use the same spelling.
	 */
	public static final String SETTINGSGENERICDOCUMENT = "drm.setttingsgenericdocument";
	
	public static final String WORKFLOW = "drm.workflow";
	public static final String MWORKFLOW = "drm.mworkflow";
	public static final String ANSWERS = "drm.answers";
	public static final String TASKLINK = "drm.tasklink";
	public static final String NONE = "drm.none";
	public static final String GOTO = "drm.goto";
	public static final String LISTDOCS = "drm.listdocs";
	public static final String DOWNLOADALL = "drm.downloadall";
	
	public static final String CONFIRM = "drm.confirm";
	public static final String YES = "drm.yes";
	public static final String NO = "drm.no";
	/**
	 * CONFIRM_YES and CONFIRM_NO are keys distinct from YES and NO, so a confirmation prompt can
	 * word its choices differently from other yes/no labels.
	 */
	public static final String CONFIRM_YES = "drm.confirm_yes";
	public static final String CONFIRM_NO = "drm.confirm_no";
	/**
	 * WORKFLOW_END and WORKFLOW_ALREADYEND use the key stem worflow, not workflow, and the stored
	 * entries must match that literal.
	 */
	public static final String WORKFLOW_END = "drm.worflow_end";
	public static final String WORKFLOW_ALREADYEND = "drm.worflow_alreadyend"; 
	public static final String CLOSE_W = "drm.closew"; 
	
	/**
	 * The keys drop the constant's workflow wording: WORKFLOW_RECEIVEMAIL is drm.receivemail.
	 * PLANNINGMAIL_RECEIVEMAIL uses the same suffix under planningmail., so the two remain
	 * separate entries.
	 */
	public static final String WORKFLOW_INVITATIONFROM = "drm.workflowfrom";
	public static final String WORKFLOW_RECEIVEMAIL = "drm.receivemail";
	public static final String WORKFLOW_ANSWERMAIL = "drm.answermail";
	public static final String NODOCS = "drm.nodocs";
	
	public static final String WORKFLOWACTIVE = "drm.workflowactive";
	
	public static final String INTERNAL = "drm.internal";
	public static final String EXTERNAL = "drm.external";
	
	public static final String SUPERVISOR = "drm.supervisor";
	public static final String ADMIN = "drm.admin";
	
	public static final String REQUEST_HOLIDAYS = "drm.request_holiday";
	public static final String HOLIDAYS = "drm.holidays";
	public static final String PERMIT = "drm.permit";
	public static final String REQUEST = "drm.request";
	
	public static final String FROM = "drm.from";
	public static final String TO = "drm.to";
	public static final String REGISTRY = "drm.registry";
	public static final String ACTIVITY = "drm.activity";
	public static final String APPROVED = "drm.approved";
	public static final String NOTAPPROVED = "drm.notapproved";
	public static final String INVOICE = "drm.invoice";
	public static final String NOTINVOICE = "drm.notinvoice";
	/**
	 * LCONFIRM holds the same key as CONFIRM, drm.confirm. Both resolve to one entry, so editing
	 * that entry changes the text shown for both constants.
	 */
	public static final String LCONFIRM = "drm.confirm";
	
	public static final String CUSTOMER = "drm.customer";
	public static final String SUPPLIER = "drm.supplier";
	public static final String MAILSENDERRECIPIENT = "drm.mailsenderrecipient";
	
	public static final String CANCEL = "drm.cancel";
	public static final String CANCEL_M = "drm.cancel_m";
	
	public static final String STATUS = "drm.status";
	public static final String PCOMPANY = "drm.pcompany";
	public static final String RIINVOICE = "drm.riinvoice";
	public static final String YESP = "drm.yesp";
	public static final String NINVOICE = "drm.ninvoice";
	public static final String STRING = "drm.string";
	public static final String NUMERIC = "drm.numeric";
	public static final String BOOLEAN = "drm.boolean";
	public static final String LIKE = "drm.like";
	public static final String NOTLIKE = "drm.notlike";
	public static final String EXPIRED = "drm.expired";
	
	public static final String WORKORDER = "drm.workorder";
	public static final String ADDWORKORDER = "drm.addworkorder";
	
	public static final String SUNLOCKFILE = "drm.sunlockfile";
	public static final String REQUESTUNLOCKFILE = "drm.requestunlock";
	public static final String BOTH = "drm.both";
	public static final String CUSTOMERSSUPPLIERS = "drm.customers_suppliers";
	public static final String SECTORS = "drm.sectors";
	public static final String DESTINATION = "drm.destination";
	
	public static final String CONFIRM_N = "drm.confirm_n";
	
	public static final String REQUEST_BY = "drm.requestby";
	public static final String ASSIGNTO = "drm.assignto";
	public static final String DELIVERY = "drm.delivery";
	public static final String DATE_START = "drm.date_start";
	public static final String DATE_END = "drm.date_end";
    /**
     * SERVICE_NAME holds drm.description, the same key as DESCRIPTION, so the two always show the
     * same text in a given locale.
     */
    public static final String SERVICE_NAME = "drm.description";	
	public static final String SERVEREVENTS = "drm.serverevents";
	
	public static final String DRM = "drm.drm";
	public static final String REQUEST_DATE = "drm.request_date";
	public static final String FULL_DESCRIPTION = "drm.full_description";
	public static final String REGISTRY_CUSTOMER = "drm.registry_customer";
	
	public static final String WEBTOPDRM = "drm.webtopdrm";
	public static final String COMBO  = "drm.combo";
	public static final String CONFIRMCHOOSE = "drm.confirmchoose";
	public static final String MAILCONTACT = "drm.mailcontact";
	
	/**
	 * The key does not echo the constant name: EXCEEDEDCOST maps to drm.ismax.
	 */
	public static final String EXCEEDEDCOST = "drm.ismax";
	
	public static final String TYPE_COST = "drm.type_cost";
	public static final String CURRENCY = "drm.currency";
	public static final String TOTAL_DOC = "drm.total_doc";
	public static final String TOT = "drm.tot";
	
	public static final String PRESENT = "drm.present";
	public static final String ADDRESSBOOK = "drm.addressbook";
	public static final String WIN = "drm.win";
	public static final String LOST = "drm.lost";
	public static final String NEXTACTIONS = "drm.nextactions";
	public static final String EXTRA = "drm.extra";
	public static final String COMPANY_COST = "drm.company_cost";
	public static final String DETAIL = "drm.detail";
	public static final String CONSUMPTIVE = "drm.consumptive";
	public static final String L_APPROVED = "drm.l_approved";
	public static final String L_INPAYMENT = "drm.l_inpayment";
	public static final String DETAILCOMPANY = "drm.detailcompany";
	/**
	 * The L_ prefix does not always carry into the key. L_SIGN_DATE maps to drm.sign_date and
	 * L_CAUSAL to drm.causal, while APPROVED_BY, which has no L_, maps to drm.l_approved_by.
	 */
	public static final String L_SIGN_DATE = "drm.sign_date";
	public static final String DATE_PAYMENT = "drm.date_payment";
	public static final String METHOD_PAYMENT = "drm.method_payment";
	/**
	 * RETURN maps to drm.return_cash. Its key suffix differs from the constant name.
	 */
	public static final String RETURN = "drm.return_cash";
	public static final String PAY = "drm.pay";
	public static final String TOT_IMP = "drm.tot_imp";
	public static final String DETAIL_NOTE = "drm.detail_note";
	
	public static final String IDENTITY = "drm.identity";
	public static final String STRUCTURE = "drm.structure";
	public static final String POLICY = "drm.policy";
	
	public static final String DDT = "drm.ddt";
	public static final String DATEDDT = "drm.dateddt";
	public static final String ONECOL = "drm.onecol";
	public static final String TWOCOL = "drm.twocol";
	public static final String MAX_COST = "drm.max_cost";
	public static final String USERNAME = "drm.username";
	public static final String DOC = "drm.doc";
	public static final String YEAR = "drm.year";
	
	public static final String CLI_REAL = "drm.cli_real";
    public static final String CLI_STAT = "drm.cli_stat";
	public static final String TRASFERT = "drm.trasfert";
	public static final String NOTE = "drm.note";
	public static final String TARIFF = "drm.tarif";
	public static final String HOUR = "drm.hour";
	public static final String ROW_ID = "drm.row_id";
	public static final String CONTACT = "drm.contact";
	public static final String DDTDATE = "drm.ddtdate";
	public static final String TOTH = "drm.toth";
	public static final String TOTG = "drm.totg";
	
	public static final String LOGIN = "drm.login";
	public static final String L_CAUSAL = "drm.causal";
	public static final String USER_GROUP_SUPERVISOR = "drm.user_group_supervisor";
	
	public static final String ANOMALY = "drm.anomaly";
	public static final String TITLETIMETABLE = "drm.titletimetable";
	/**
	 * PAGE maps to the shortened key drm.pag.
	 */
	public static final String PAGE ="drm.pag";
	public static final String EMPLOYEE = "drm.employee";
	public static final String WORK_HOUR = "drm.work_hours";
	public static final String OVERTIME = "drm.overtime";
	public static final String SICKNESS = "drm.sickness";
	public static final String E = "drm.e";
	public static final String U = "drm.u";
	public static final String TITLEHOURTIMETABLE = "drm.titlehourtimetable";
	public static final String TOTALWORKHOUR = "drm.totalworkhour";
	public static final String HOURSBREAK = "drm.hoursbreak";
	public static final String ASSISTANCE = "drm.assistance";
	public static final String ETIMETABLE = "drm.etimetable";
	public static final String REMAIN = "drm.remain";
	public static final String CASSISTANCE = "drm.cassistance";
	public static final String DAYS = "drm.days";
	
	public static final String ATTACHMENT = "drm.attachment";
	public static final String APPROVED_BY = "drm.l_approved_by";
	public static final String REGISTER_VISIT = "drm.register_visit";
	public static final String ADDREGISTER_VISIT = "drm.addregister_visit";
	/**
	 * The key stem is mai_group, so MAIL_GROUP resolves only through an entry named drm.mai_group.
	 */
	public static final String MAIL_GROUP = "drm.mai_group";
	public static final String VISITOR = "drm.visitor";
	public static final String BADGE = "drm.badge";
	public static final String LOCK = "drm.lock";
	
	public static final String PRINTBY = "drm.printby";
	
	/**
	 * Appends the integer to drm.day with no separator. DAYNAME(1) gives drm.day1 and DAYNAME(-1)
	 * gives drm.day-1. Since DAY holds drm.day, the bare stem is already a key in its own right.
	 */
	public static String DAYNAME(int m) {
		
		return("drm.day" + m);
	}
	
	/**
	 * Does the same as DAYNAME but takes any text, so DAYNAME_IO("3") equals DAYNAME(3).
	 * DAYNAME_IO("s") returns drm.days, the same string as DAYS, and a null argument gives
	 * drm.daynull.
	 */
	public static String DAYNAME_IO(String m) {
		
		String d = "drm.day" + m;
		
		return(d);
	}
	
	
	/**
	 * The planningmail. keys start here. The constants spelled PARTECIPANTS and PARTECIPATE map to
	 * keys spelled participants and participate.
	 */
	public static final String PLANNINGMAIL_SUBJECT = "planningmail.subject";
	public static final String PLANNINGMAIL_SUBJECTMODIFY = "planningmail.subjectmodify";
	public static final String PLANNINGMAIL_MAPS = "planningmail.maps";
	public static final String PLANNINGMAIL_LOCATION = "planningmail.location";
	public static final String PLANNINGMAIL_CALENDAR = "planningmail.calendar";
	public static final String PLANNINGMAIL_PARTECIPANTS = "planningmail.participants";
	public static final String PLANNINGMAIL_ORGANIZER = "planningmail.organizer";
	public static final String PLANNINGMAIL_PARTECIPATE = "planningmail.participate";
	public static final String PLANNINGMAIL_YES = "planningmail.yes";
	public static final String PLANNINGMAIL_NO = "planningmail.no";
	public static final String PLANNINGMAIL_MAYBE = "planningmail.maybe";
	public static final String PLANNINGMAIL_WHEN = "planningmail.when";
	
	public static final String PLANNINGMAIL_INVITATIONFROM = "planningmail.invitationfrom";
	public static final String PLANNINGMAIL_RECEIVEMAIL = "planningmail.receivemail";
	public static final String PLANNINGMAIL_REJECTRECEIVEMAIL = "planningmail.rejectreceivemail";
	public static final String PLANNINGMAIL_MODIFIEDEVENT = "planningmail.modifiedevent";
	
	public static final String PLANNINGMAIL_SUBJECTCANCEL = "planningmail.subjectcancel";
	public static final String PLANNINGMAIL_CANCELEVENT = "planningmail.cancelevent";
	public static final String PLANNINGMAIL_MODIFIED =  "planningmail.modified";
	public static final String PLANNINGMAIL_VIEWREPLY = "planningmail.viewreply";
	public static final String PLANNINGMAIL_REPLYTEXT = "planningmail.replytext";
	/**
	 * Only these two PUBLICCALENDAR_ constants use the publiccalendar. prefix. The
	 * PUBLICCALENDAR_PAGE keys further down live under planningmail.
	 */
	public static final String PUBLICCALENDAR_MESSAGE = "publiccalendar.message";
	public static final String PUBLICCALENDAR_NOEVENT = "publiccalendar.noevent";
	
	public static final String PLANNINGMAIL_REPLYACCEPTED = "planningmail.replyaccepted";	
	public static final String PLANNINGMAIL_REPLYREFUSED = "planningmail.replyrefused";
	public static final String PLANNINGMAIL_REPLYMAYBE = "planningmail.replymaybe";
	
	/**
	 * The constant names put SUBJECT first, but the keys put it last, as in
	 * planningmail.acceptedsubject.
	 */
	public static final String PLANNINGMAIL_SUBJECTACCEPTED = "planningmail.acceptedsubject";
	public static final String PLANNINGMAIL_SUBJECTREFUSED = "planningmail.refusedsubject";
	public static final String PLANNINGMAIL_SUBJECTMAYBE = "planningmail.maybesubject";
	
	public static final String PUBLICCALENDAR_PAGEACCEPTED = "planningmail.pageaccepted";
	public static final String PUBLICCALENDAR_PAGEREFUSED = "planningmail.pagerefused";
	public static final String PUBLICCALENDAR_PAGEMAYBE = "planningmail.pagemaybe";
	
	public static final String PLANNINGMAIL_NEWINVITATE = "planningmail.newinvitate";
	
	/**
	 * The key is spelled dayly, as is the constant, and the stored entry must match that literal.
	 */
	public static final String PLANNINGMAIL_DAYLY = "planningmail.dayly";
	public static final String PLANNINGMAIL_MONTHLY = "planningmail.monthly";
	public static final String PLANNINGMAIL_WEEKLY = "planningmail.weekly";
	public static final String PLANNINGMAIL_YEARLY = "planningmail.yearly";
	public static final String PLANNINGMAIL_DAY = "planningmail.day";
	public static final String PLANNINGMAIL_MONTH = "planningmail.month";
	public static final String PLANNINGMAIL_WEEK = "planningmail.week";
	public static final String PLANNINGMAIL_EVERY = "planningmail.every";
	public static final String PLANNINGMAIL_TIMES = "planningmail.times";
	public static final String PLANNINGMAIL_WEEKDAYS = "planningmail.weekdays";
	/**
	 * These seven numbered weekday keys are separate constants under planningmail.weekly_dayN.
	 * They are not built by DAYNAME, whose keys have the form drm.dayN.
	 */
	public static final String PLANNINGMAIL_WEEKLY_DAY1 = "planningmail.weekly_day1";
	public static final String PLANNINGMAIL_WEEKLY_DAY2 = "planningmail.weekly_day2";
	public static final String PLANNINGMAIL_WEEKLY_DAY3 = "planningmail.weekly_day3";
	public static final String PLANNINGMAIL_WEEKLY_DAY4 = "planningmail.weekly_day4";
	public static final String PLANNINGMAIL_WEEKLY_DAY5 = "planningmail.weekly_day5";
	public static final String PLANNINGMAIL_WEEKLY_DAY6 = "planningmail.weekly_day6";
	public static final String PLANNINGMAIL_WEEKLY_DAY7 = "planningmail.weekly_day7";
	public static final String PLANNINGMAIL_OF = "planningmail.of";
	public static final String PLANNINGMAIL_MONTHLY_DAY = "planningmail.monthly_day";
	public static final String PLANNINGMAIL_PERMANENT = "planningmail.permanent";

}
