-- WebTop main database (data source "webtop"), PostgreSQL.
-- Run line by line (service.UpgradeLine/SqlLine/CommentLine, WebTopDb.executeSql):
-- each statement ends with ';' at the end of a line, comment lines start with '--'.
-- Tables follow the SQL in the code: flags compared as text stay text.

-- Schemas of the config and core tables
CREATE SCHEMA IF NOT EXISTS config;
CREATE SCHEMA IF NOT EXISTS core;

-- Upgrade statements (dal.UpgradeStatementsDb); the start-up check looks for this table
CREATE SEQUENCE seq_upgradestatements;
CREATE TABLE upgrade_statements (
	id integer PRIMARY KEY DEFAULT nextval('seq_upgradestatements'),
	tag varchar(50),
	service_id varchar(100),
	number integer,
	script_name varchar(255),
	data_source varchar(100),
	statement_type varchar(20),
	statement text,
	status varchar(20),
	message text,
	update_timestamp timestamp,
	deleted boolean NOT NULL DEFAULT FALSE
);

-- Settings (dal.SettingsDb, DomainSettingsDb, ServiceSettingsDb): idsetting is "service.key"
CREATE TABLE settings (
	idsetting varchar(255) PRIMARY KEY,
	value text
);
CREATE TABLE domainsettings (
	iddomain varchar(100) NOT NULL,
	idsetting varchar(255) NOT NULL,
	value text,
	PRIMARY KEY (iddomain, idsetting)
);
CREATE TABLE service_settings (
	iddomain varchar(100) NOT NULL,
	service varchar(100) NOT NULL,
	login varchar(255) NOT NULL,
	idsetting varchar(255) NOT NULL,
	value text,
	PRIMARY KEY (iddomain, service, login, idsetting)
);

-- Domains (dal.DomainsDb, 003 DatabaseAclManager.getAuthenticationDomain): enabled is 'T'/'F'
CREATE TABLE domains (
	iddomain varchar(100) PRIMARY KEY,
	description varchar(255),
	domain varchar(255),
	authuri varchar(255),
	auth_connection_security varchar(20),
	adminldap varchar(255),
	passwordldap varchar(255),
	"order" integer,
	enabled varchar(1) DEFAULT 'T',
	case_sensitive_auth boolean DEFAULT FALSE,
	users_management boolean DEFAULT FALSE,
	user_auto_creation boolean DEFAULT FALSE,
	wt_adv_security boolean DEFAULT FALSE,
	adminldap_as_full_dn boolean DEFAULT FALSE
);

-- Users (dal.WebTopDb, ServiceRequest, WebTopProfileDataProvider): user_type 'G' is a group,
-- isadmin and syncenabled are 'Y'/'N'
CREATE TABLE users (
	iddomain varchar(100) NOT NULL,
	login varchar(255) NOT NULL,
	username varchar(255),
	user_type varchar(1) NOT NULL DEFAULT 'U',
	password varchar(255),
	passwordtype varchar(20),
	email varchar(255),
	mailusername varchar(255),
	theme varchar(50),
	color varchar(50),
	language varchar(10),
	country varchar(10),
	security_level integer,
	isadmin varchar(1) DEFAULT 'N',
	syncenabled varchar(1) DEFAULT 'N',
	syncpassword varchar(255),
	title varchar(50),
	firstname varchar(255),
	lastname varchar(255),
	company varchar(255),
	function varchar(255),
	work_mobile varchar(50),
	phone varchar(50),
	work_fax varchar(50),
	custom1 varchar(255),
	custom2 varchar(255),
	custom3 varchar(255),
	PRIMARY KEY (iddomain, login)
);

-- ACL tables (loaded by 003 acl/DatabaseAclManager): principals starts with
-- iddomain, name, description because createPrincipal inserts positionally
CREATE TABLE acls (
	idacl serial PRIMARY KEY,
	name varchar(100) NOT NULL UNIQUE,
	description varchar(255)
);
CREATE TABLE principals (
	iddomain varchar(100) NOT NULL,
	name varchar(100) NOT NULL,
	description varchar(255),
	idprincipal serial PRIMARY KEY,
	UNIQUE (iddomain, name)
);
CREATE TABLE principalmembers (
	idparent integer NOT NULL REFERENCES principals (idprincipal),
	idmember integer NOT NULL REFERENCES principals (idprincipal),
	PRIMARY KEY (idparent, idmember)
);
CREATE TABLE scopes (
	idscope serial PRIMARY KEY,
	name varchar(100) NOT NULL UNIQUE,
	description varchar(255)
);
CREATE TABLE permissions (
	idpermission serial PRIMARY KEY,
	name varchar(20) NOT NULL UNIQUE
);
CREATE TABLE permissionslist (
	idpermissionslist integer NOT NULL,
	idpermission integer NOT NULL REFERENCES permissions (idpermission),
	PRIMARY KEY (idpermissionslist, idpermission)
);
CREATE TABLE aclentries (
	idacl integer NOT NULL REFERENCES acls (idacl),
	idprincipal integer NOT NULL REFERENCES principals (idprincipal),
	idscope integer NOT NULL REFERENCES scopes (idscope),
	idpermissionslist integer NOT NULL,
	PRIMARY KEY (idacl, idprincipal, idscope)
);

-- Credentials and per-principal settings (ServiceRequest); algorithm is a CredentialAlgorithm name
CREATE TABLE credentials (
	idprincipal integer PRIMARY KEY,
	credential varchar(255),
	algorithm varchar(20)
);
CREATE TABLE usersettings (
	idprincipal integer PRIMARY KEY,
	theme varchar(50),
	color varchar(50),
	language varchar(10),
	country varchar(10)
);

-- Service catalogue (dal.WebTopDb.selectServiceClasses) and the services of each security level
-- (ServiceRequest.processListServices); hidden is 'true'/'false'
CREATE TABLE serviceclasses (
	name varchar(100) PRIMARY KEY,
	classname varchar(255),
	url varchar(255),
	urlauth varchar(255),
	oldname varchar(100),
	hidden varchar(5) DEFAULT 'false',
	"order" integer
);
CREATE TABLE profiles (
	security_level integer NOT NULL,
	service varchar(100) NOT NULL,
	orderid integer,
	PRIMARY KEY (security_level, service)
);

-- Sharings (ServiceRequest, dal.WebTopDb): service flags F = none, Y = read/write, R = read only,
-- A/B = with alert; allert is 'Y'/'N'
CREATE TABLE workgroups (
	iddomain varchar(100) NOT NULL,
	groupname varchar(255) NOT NULL,
	login varchar(255) NOT NULL,
	description varchar(255),
	contacts varchar(1) DEFAULT 'F',
	calendar varchar(1) DEFAULT 'F',
	tasks varchar(1) DEFAULT 'F',
	mail varchar(1) DEFAULT 'F',
	resource varchar(255),
	parameters text,
	allert varchar(1) DEFAULT 'N',
	PRIMARY KEY (iddomain, groupname, login)
);

-- Group members (dal.GroupsUsersDb)
CREATE SEQUENCE seq_groups_users;
CREATE TABLE groups_users (
	uid integer PRIMARY KEY,
	iddomain varchar(100) NOT NULL,
	grouplogin varchar(255) NOT NULL,
	userlogin varchar(255) NOT NULL
);

-- Terminal connections (term.TermService)
CREATE TABLE terminal (
	login varchar(255) NOT NULL,
	name varchar(100) NOT NULL,
	type varchar(20),
	host varchar(255),
	term varchar(50),
	width integer,
	height integer,
	fontsize numeric,
	bgcolor varchar(20),
	PRIMARY KEY (login, name)
);

-- Config schema (dal.config.*, 002 pecbridge dal, 011 jOOQ FetchmailPolls)
CREATE TABLE config.domain_names (
	name varchar(255) PRIMARY KEY
);
CREATE SEQUENCE config.seq_fetchmail_polls;
CREATE TABLE config.fetchmail_polls (
	poll_id integer PRIMARY KEY DEFAULT nextval('config.seq_fetchmail_polls'::regclass),
	context varchar(100) NOT NULL,
	host varchar(255),
	port smallint,
	protocol varchar(10),
	ssl boolean,
	remote_user varchar(255),
	remote_password varchar(255),
	local_user varchar(255)
);
CREATE INDEX fetchmail_polls_ak1 ON config.fetchmail_polls (context);
CREATE SEQUENCE config.seq_pecbridge_fetchers;
CREATE TABLE config.pecbridge_fetchers (
	fetcher_id integer PRIMARY KEY DEFAULT nextval('config.seq_pecbridge_fetchers'::regclass),
	context varchar(100) NOT NULL,
	forward_address varchar(255),
	delete_on_forward boolean,
	host varchar(255),
	port integer,
	protocol varchar(10),
	username varchar(255),
	password varchar(255),
	webtop_profile_id varchar(255),
	auth_state varchar(2) DEFAULT 'UN',
	enabled boolean DEFAULT TRUE
);
CREATE SEQUENCE config.seq_pecbridge_relays;
CREATE TABLE config.pecbridge_relays (
	relay_id integer PRIMARY KEY DEFAULT nextval('config.seq_pecbridge_relays'::regclass),
	context varchar(100),
	matcher varchar(255),
	host varchar(255),
	port integer,
	protocol varchar(10),
	username varchar(255),
	password varchar(255),
	debug boolean,
	webtop_profile_id varchar(255),
	auth_state varchar(2) DEFAULT 'UN',
	enabled boolean DEFAULT TRUE
);

-- Core schema (011 jOOQ record and pojos)
CREATE TABLE core.customers_deprecated (
	customer_id varchar(100) PRIMARY KEY,
	description varchar(255),
	type varchar(50),
	address varchar(255),
	city varchar(100),
	state varchar(100),
	postalcode varchar(20),
	country varchar(100),
	telephone varchar(50),
	email varchar(255),
	from_drm varchar(10),
	parent_id varchar(100),
	external_id varchar(100),
	status varchar(50),
	domain_id varchar(100),
	km varchar(20),
	lock varchar(10),
	note varchar(1024)
);
CREATE TABLE core.mail_aliases (
	domain_id varchar(100) NOT NULL,
	alias_address varchar(255) NOT NULL,
	revision_timestamp timestamp,
	type varchar(20),
	restrict_policy varchar(20),
	description varchar(255),
	PRIMARY KEY (domain_id, alias_address)
);
CREATE TABLE core.mail_aliases_destinations (
	domain_id varchar(100) NOT NULL,
	alias_address varchar(255) NOT NULL,
	destination_address varchar(255) NOT NULL,
	PRIMARY KEY (domain_id, alias_address, destination_address)
);
-- Access log (011 jOOQ VwAccessLog, VwAuthDetails): one row per event of a session; action is
-- LOGIN_SUCCESS, LOGIN_FAILURE, OTP_SUCCESS, OTP_FAILURE, OTP_ABANDONED, AUTHENTICATED, LOGOUT or
-- SESSION_EXPIRED
CREATE TABLE core.access_log (
	session_id varchar(255) NOT NULL,
	domain_id varchar(100) NOT NULL,
	user_id varchar(100) NOT NULL,
	action varchar(20) NOT NULL,
	timestamp timestamp NOT NULL,
	data varchar(1024)
);
CREATE VIEW core.vw_access_log AS
	SELECT session_id, domain_id, user_id, max(data) AS data,
		max(timestamp) FILTER (WHERE action = 'LOGIN_SUCCESS') AS "LOGIN_SUCCESS",
		max(timestamp) FILTER (WHERE action = 'OTP_SUCCESS') AS "OTP_SUCCESS",
		max(timestamp) FILTER (WHERE action = 'OTP_FAILURE') AS "OTP_FAILURE",
		max(timestamp) FILTER (WHERE action = 'OTP_ABANDONED') AS "OTP_ABANDONED",
		max(timestamp) FILTER (WHERE action = 'AUTHENTICATED') AS "AUTHENTICATED",
		max(timestamp) FILTER (WHERE action = 'LOGOUT') AS "LOGOUT",
		max(timestamp) FILTER (WHERE action = 'SESSION_EXPIRED') AS "SESSION_EXPIRED",
		max(timestamp) FILTER (WHERE action = 'LOGIN_FAILURE') AS "LOGIN_FAILURE"
	FROM core.access_log GROUP BY session_id, domain_id, user_id;
-- date is the session's first event, minutes its length up to the last one
CREATE VIEW core.vw_auth_details AS
	SELECT session_id, domain_id, user_id, min(timestamp) AS date,
		(EXTRACT(EPOCH FROM max(timestamp) - min(timestamp)) / 60)::double precision AS minutes,
		bool_or(action = 'AUTHENTICATED') AS authenticated,
		bool_or(action IN ('LOGIN_FAILURE', 'OTP_FAILURE')) AS failure,
		count(*) FILTER (WHERE action = 'LOGIN_FAILURE')::integer AS login_errors,
		max(data) AS data
	FROM core.access_log GROUP BY session_id, domain_id, user_id;

-- aliseo / schedehtml
-- ERP tables filled by aliseohtml.impexp.ImportTables (one row set per domain) and read by
-- schedehtml.SchedeHtmlService; aliseo_utenti and aliseo_subagenti are the service's own users
-- (type 'A' agent, 'C' area head, 'S' supervisor; visible_document 'true'/'false')
CREATE TABLE aliseo_ditte (
	iddomain varchar(100) NOT NULL,
	idditta varchar(50) NOT NULL,
	descrizione varchar(255)
);
CREATE TABLE aliseo_clienti (
	iddomain varchar(100) NOT NULL,
	idditta varchar(50) NOT NULL,
	idcliente varchar(50) NOT NULL,
	descrizione varchar(255),
	idagente varchar(50),
	idzona varchar(50),
	idcategoria varchar(50)
);
CREATE TABLE aliseo_fornitori (
	iddomain varchar(100) NOT NULL,
	idditta varchar(50) NOT NULL,
	idfornitore varchar(50) NOT NULL,
	descrizione varchar(255),
	idagente varchar(50),
	idzona varchar(50),
	idcategoria varchar(50)
);
CREATE TABLE aliseo_clienti_agenti (
	iddomain varchar(100) NOT NULL,
	idditta varchar(50) NOT NULL,
	idagente varchar(50) NOT NULL,
	descrizione varchar(255)
);
CREATE TABLE aliseo_fornitori_agenti (
	iddomain varchar(100) NOT NULL,
	idditta varchar(50) NOT NULL,
	idagente varchar(50) NOT NULL,
	descrizione varchar(255)
);
CREATE TABLE aliseo_clienti_zone (
	iddomain varchar(100) NOT NULL,
	idditta varchar(50) NOT NULL,
	idzona varchar(50) NOT NULL,
	descrizione varchar(255)
);
CREATE TABLE aliseo_fornitori_zone (
	iddomain varchar(100) NOT NULL,
	idditta varchar(50) NOT NULL,
	idzona varchar(50) NOT NULL,
	descrizione varchar(255)
);
CREATE TABLE aliseo_clienti_categorie (
	iddomain varchar(100) NOT NULL,
	idditta varchar(50) NOT NULL,
	idcategoria varchar(50) NOT NULL,
	descrizione varchar(255)
);
CREATE TABLE aliseo_fornitori_categorie (
	iddomain varchar(100) NOT NULL,
	idditta varchar(50) NOT NULL,
	idcategoria varchar(50) NOT NULL,
	descrizione varchar(255)
);
CREATE TABLE aliseo_clienti_documenti (
	iddomain varchar(100) NOT NULL,
	idditta varchar(50) NOT NULL,
	descrizione varchar(255),
	documento varchar(1024)
);
CREATE TABLE aliseo_fornitori_documenti (
	iddomain varchar(100) NOT NULL,
	idditta varchar(50) NOT NULL,
	descrizione varchar(255),
	documento varchar(1024)
);
CREATE TABLE aliseo_clienti_agenti_documenti (
	iddomain varchar(100) NOT NULL,
	idditta varchar(50) NOT NULL,
	idagente varchar(50) NOT NULL,
	descrizione varchar(255),
	documento varchar(1024)
);
CREATE TABLE aliseo_fornitori_agenti_documenti (
	iddomain varchar(100) NOT NULL,
	idditta varchar(50) NOT NULL,
	idagente varchar(50) NOT NULL,
	descrizione varchar(255),
	documento varchar(1024)
);
CREATE TABLE aliseo_clienti_zone_documenti (
	iddomain varchar(100) NOT NULL,
	idditta varchar(50) NOT NULL,
	idzona varchar(50) NOT NULL,
	descrizione varchar(255),
	documento varchar(1024)
);
CREATE TABLE aliseo_fornitori_zone_documenti (
	iddomain varchar(100) NOT NULL,
	idditta varchar(50) NOT NULL,
	idzona varchar(50) NOT NULL,
	descrizione varchar(255),
	documento varchar(1024)
);
CREATE TABLE aliseo_clienti_categorie_documenti (
	iddomain varchar(100) NOT NULL,
	idditta varchar(50) NOT NULL,
	idcategoria varchar(50) NOT NULL,
	descrizione varchar(255),
	documento varchar(1024)
);
CREATE TABLE aliseo_fornitori_categorie_documenti (
	iddomain varchar(100) NOT NULL,
	idditta varchar(50) NOT NULL,
	idcategoria varchar(50) NOT NULL,
	descrizione varchar(255),
	documento varchar(1024)
);
CREATE SEQUENCE seq_aliseo_utenti;
CREATE TABLE aliseo_utenti (
	idutente integer PRIMARY KEY,
	iddomain varchar(100) NOT NULL,
	idditta varchar(50),
	idagente varchar(50),
	login varchar(255),
	type varchar(1),
	visible_document varchar(5)
);
CREATE TABLE aliseo_subagenti (
	iddomain varchar(100) NOT NULL,
	idditta varchar(50),
	idagente_capoarea varchar(50),
	idagente varchar(50),
	idutente integer
);

-- vfs: the storages and sharing links of the vfs service (015 jOOQ Stores, SharingLinks)
CREATE SCHEMA IF NOT EXISTS vfs;
CREATE SEQUENCE vfs.seq_stores;
CREATE TABLE vfs.stores (
	store_id integer PRIMARY KEY DEFAULT nextval('vfs.seq_stores'::regclass),
	domain_id varchar(100) NOT NULL,
	user_id varchar(100) NOT NULL,
	built_in smallint,
	provider varchar(20),
	name varchar(255),
	uri varchar(1024),
	parameters text
);
CREATE TABLE vfs.sharing_links (
	sharing_link_id varchar(36) PRIMARY KEY,
	domain_id varchar(100) NOT NULL,
	user_id varchar(100) NOT NULL,
	link_type varchar(10),
	store_id integer,
	file_path varchar(4096),
	file_hash varchar(64),
	created_on timestamp,
	expires_on timestamp,
	auth_mode varchar(10),
	password varchar(255),
	notify boolean
);
-- end vfs

-- newsletter: the lists of the newsletter service and its daemon (newsletter.dal.*); ids come from
-- the sequences (generateId); a data-source list's query runs on the database it names and
-- exclusions are keyed by '<list id>@sqllist'; filters is a JSON array of {field,origType,operator,value}
CREATE SEQUENCE seq_newsletter_lists;
CREATE TABLE newsletter_lists (
	id integer PRIMARY KEY,
	description varchar(255)
);
CREATE SEQUENCE seq_newsletter_lists_contacts;
CREATE TABLE newsletter_lists_contacts (
	id integer PRIMARY KEY,
	lists_id integer NOT NULL,
	email varchar(255),
	firstname varchar(255),
	lastname varchar(255),
	company varchar(255),
	address varchar(255),
	postalcode varchar(50),
	city varchar(255),
	state varchar(255),
	country varchar(255),
	telephone varchar(100),
	fax varchar(100),
	mobile varchar(100),
	website varchar(255),
	activity varchar(255),
	sector varchar(255),
	age varchar(50),
	custom1 varchar(255),
	custom2 varchar(255),
	custom3 varchar(255),
	custom4 varchar(255),
	custom5 varchar(255),
	custom6 varchar(255),
	custom7 varchar(255),
	custom8 varchar(255),
	custom9 varchar(255),
	custom10 varchar(255)
);
CREATE SEQUENCE seq_newsletter_dslists;
CREATE TABLE newsletter_dslists (
	id integer PRIMARY KEY,
	description varchar(255),
	driverclassname varchar(255),
	sourceurl varchar(1024),
	username varchar(255),
	password varchar(255),
	sqlphrase text
);
CREATE SEQUENCE seq_newsletter_dslists_filters;
CREATE TABLE newsletter_dslists_filters (
	id integer PRIMARY KEY,
	dslist_id integer NOT NULL,
	description varchar(255),
	operator varchar(10),
	filters text
);
CREATE TABLE newsletter_exclusions (
	list_key varchar(100) NOT NULL,
	email varchar(255) NOT NULL,
	PRIMARY KEY (list_key, email)
);
CREATE SEQUENCE seq_newsletter_analytics_services;
CREATE TABLE newsletter_analytics_services (
	id integer PRIMARY KEY,
	aservice varchar(50),
	description varchar(255),
	pw_baseurl varchar(1024),
	pw_siteid varchar(50)
);
-- end newsletter

-- sis: the work reports of sis.SisService and sis.XStorageService (data source "sis", which
-- webtop.properties points at this database). The tables stay in schema public because the
-- services' SQL names public.siti, public.smoduli and public.moduli.
-- the combos list anagrafica rows of tipo 'C' or 'E'; smoduli rows of idsito 'TRASFE' are
-- the travel tariffs; a report is a documenti row of idtipodocumento 'C', idservizio 'CONTR'.
CREATE TABLE anagrafica (
	idanagrafica varchar(50) NOT NULL,
	descrizione varchar(255),
	tipo varchar(1)
);
CREATE TABLE moduli (
	idmodulo varchar(50) NOT NULL,
	descrizione varchar(255),
	classetariffa varchar(50)
);
CREATE TABLE siti (
	idsito varchar(50) NOT NULL,
	idanagrafica varchar(50),
	maggiorazione numeric
);
CREATE TABLE smoduli (
	idmodulo varchar(50) NOT NULL,
	idsito varchar(50) NOT NULL,
	prezzo numeric
);
CREATE TABLE clienti (
	idcliente varchar(50) NOT NULL,
	idpagamento varchar(50),
	fdescrizione varchar(255),
	findirizzo varchar(255),
	fcap varchar(20),
	fcitta varchar(255),
	fprovincia varchar(50)
);
CREATE SEQUENCE seq_rapportini;
CREATE TABLE documenti (
	idtipodocumento varchar(10) NOT NULL,
	anno integer NOT NULL,
	iddocumento integer NOT NULL,
	datadocumento date,
	idcliente varchar(50),
	idagente varchar(50),
	idagenzia varchar(50),
	totlordo numeric,
	totsconto numeric,
	totnetto numeric,
	scontoagz numeric,
	totnettissimo numeric,
	idpagamento varchar(50),
	riferimenti varchar(255),
	note text,
	campagna varchar(255),
	idaliquota varchar(50),
	idclistat varchar(50),
	notespfatt text,
	iddivisa varchar(10),
	cambio numeric,
	idtrattamento varchar(50),
	idservizio varchar(50),
	descrizione text
);
CREATE TABLE righe (
	idtipodocumento varchar(10) NOT NULL,
	anno integer NOT NULL,
	iddocumento integer NOT NULL,
	idriga integer NOT NULL,
	datainizio date,
	datafine date,
	idgestore varchar(50),
	idsito varchar(50),
	idmodulo varchar(50),
	idformato varchar(50),
	prezzo numeric,
	quantita numeric,
	totlordo numeric,
	psconto numeric,
	totsconto numeric,
	totnetto numeric,
	idservizio varchar(50)
);
CREATE TABLE splitfatt (
	idtipodocumento varchar(10) NOT NULL,
	anno integer NOT NULL,
	iddocumento integer NOT NULL,
	idriga integer NOT NULL,
	annosplit integer,
	mesesplit integer,
	valore numeric,
	quantita numeric,
	idservizio varchar(50)
);
CREATE TABLE splitcomp (
	idtipodocumento varchar(10) NOT NULL,
	anno integer NOT NULL,
	iddocumento integer NOT NULL,
	idriga integer NOT NULL,
	annosplit integer,
	mesesplit integer,
	valore numeric,
	quantita numeric,
	idservizio varchar(50)
);
-- end sis

-- tracking: the requests of tracking.TrackingService (status O open, P in progress, C closed;
-- severity C high, S medium, N low; deleted 'Y' or NULL; ispublic NULL unless the request is shown
-- to every requester). warning 'Y' marks a request its assignee has not yet been reminded of
-- (updateServerEvents raises the reminder and sets 'N'), so a new request starts with 'Y'.
CREATE SEQUENCE seq_requests;
CREATE TABLE requests (
	request_id bigint PRIMARY KEY,
	request_by varchar(255),
	assign_to varchar(255),
	request_date timestamp,
	login varchar(255),
	category_id varchar(50),
	release varchar(100),
	class_id numeric,
	severity varchar(1),
	customer_id varchar(100),
	statistic_id varchar(100),
	environment text,
	description varchar(255),
	fulldescription text,
	simulation text,
	suggestion text,
	status varchar(1),
	resolution text,
	ispublic varchar(10),
	deleted varchar(1),
	warning varchar(1) DEFAULT 'Y'
);
-- categories and classes of the requests, one row per language of the users
CREATE TABLE categories (
	category_id varchar(50) NOT NULL,
	description varchar(255),
	language varchar(10) NOT NULL,
	PRIMARY KEY (category_id, language)
);
CREATE TABLE classes (
	class_id numeric NOT NULL,
	description varchar(255),
	language varchar(10) NOT NULL,
	PRIMARY KEY (class_id, language)
);
-- the customers (type 'C') and their statistic entries (type 'S', tied to their customer by
-- customer_relations.parent_id) are the rows of the core customer table
CREATE VIEW customer AS SELECT * FROM core.customers_deprecated;
CREATE TABLE customer_relations (
	customer_id varchar(100) NOT NULL,
	parent_id varchar(100) NOT NULL,
	PRIMARY KEY (customer_id, parent_id)
);
-- TRACKING_DEFAULT_CATEGORY_ID, TRACKING_DEFAULT_CLASS_ID, TRACKING_DEFAULT_SEVERITY,
-- TRACKING_CALL_EVENT, TRACKING_DEFAULT_ACTIVITY_ID, TRACKING_DEFAULT_ACTIVITY_FLAG
CREATE TABLE parameters (
	key varchar(100) PRIMARY KEY,
	value varchar(255) NOT NULL
);
-- end tracking

-- timetable: the clock-in rows of timetable.TimetableService in the calendar's events table
-- (readonly 'Y', event 'Ufficio'; a row whose fromtime equals its totime is still open). status
-- 'D' marks a deleted event and is compared with !=, so it is never NULL.
CREATE SEQUENCE seq_events;
CREATE TABLE events (
	event_id bigint PRIMARY KEY,
	event_by varchar(255),
	event_date date,
	fromtime timestamp,
	totime timestamp,
	event varchar(255),
	readonly varchar(1),
	iddomain varchar(100),
	status varchar(1) NOT NULL DEFAULT 'N'
);
-- end timetable

-- sync (Funambol): the sync server's users, written by ServiceRequest SaveOptions (syncenabled,
-- syncpassword) through the data source "sync" (WebTopDomain.getSyncConnection), which is this
-- schema of the same database (sync.url with currentSchema=funambol). Inserts are positional.
CREATE SCHEMA IF NOT EXISTS funambol;
CREATE TABLE funambol.fnbl_user (
	username varchar(255) PRIMARY KEY,
	password varchar(255),
	email varchar(255),
	first_name varchar(255),
	last_name varchar(255)
);
CREATE TABLE funambol.fnbl_user_role (
	username varchar(255) NOT NULL,
	role varchar(128) NOT NULL,
	PRIMARY KEY (username, role)
);
-- end sync

-- vfs service
-- The tables of the vfs service (006 VFSService, VFSManager; 007 VfsDuDb). A node id is "<store>" or
-- "<store>,<path>", the store being "0" (the personal cloud), a vfs.idvfs or a fileservers.idfileserver.
-- Storages of the users (Adds, SetupFTP, SetupDropbox, SetupGDrive): uri is a commons-vfs uri
CREATE SEQUENCE seq_vfs;
CREATE TABLE vfs (
	idvfs integer PRIMARY KEY DEFAULT nextval('seq_vfs'),
	name varchar(255),
	uri text,
	login varchar(255),
	iddomain varchar(100),
	parameters text
);
-- File servers of a domain, reached by SFTP (else FTP) by the users listed in users (comma-separated
-- logins); homedirectory follows the host name, so it starts with '/'
CREATE TABLE fileservers (
	idfileserver varchar(100) PRIMARY KEY,
	iddomain varchar(100),
	hostname varchar(255),
	homedirectory varchar(1024),
	ftpuser varchar(255),
	ftppassword varchar(255),
	users text
);
-- Share links: status 'd' download, 'u' upload; authtype 'P' password (empty: none), 'E' e-mail;
-- askemail and validateemail 'T'/'F'; scadenza is the expiry, data the creation
CREATE TABLE vfs_du (
	login varchar(255) NOT NULL,
	iddomain varchar(100) NOT NULL,
	idpath text NOT NULL,
	status varchar(1) NOT NULL,
	password varchar(255),
	scadenza timestamp,
	hash varchar(32),
	data timestamp,
	authtype varchar(1),
	askemail varchar(1),
	validateemail varchar(1),
	PRIMARY KEY (login, iddomain, idpath, status)
);
-- The addresses an e-mail share link admits
CREATE TABLE vfs_emails (
	hash varchar(32) NOT NULL,
	email varchar(255) NOT NULL
);
-- The upload limit of an upload link to a folder (null: the domain's)
CREATE TABLE vfs_du_params (
	hash varchar(32) NOT NULL,
	u_maxsize bigint
);
-- Operations on files (writeOpLog inserts positionally: id, domain, user, time, operation, subject, data)
CREATE SEQUENCE seq_vfs_oplogs;
CREATE TABLE vfs_oplogs (
	id bigint PRIMARY KEY,
	iddomain varchar(100),
	login varchar(255),
	ts timestamp,
	operation varchar(50),
	subject text,
	data text
);
-- Accesses through share links (VFSPublicService.writeLog): status 'd' download, 'u' upload; email
-- is the visitor's as typed
CREATE TABLE vfs_log (
	idpath text,
	status varchar(1),
	data timestamp,
	useragent text,
	email varchar(255)
);
-- end vfs service

-- ilpronto (alteaweb, sitebuilder)
-- The web shop's database (data source "alteaweb", which webtop.properties points at schema alteaweb
-- of this database) as ilpronto.IlProntoService's SQL uses it: the shop's orders (todo 0 suspended,
-- 1 to cancel, 2 to import, 3 exchange of goods; evaso 'S' fulfilled), the order lines (quantities
-- and prices are numeric text; posizione 1..10 is the size column, taglia '***' a line by colour),
-- customers, agents, consignees, the customers' shop users (login unique), the catalogue and the
-- special users. Flags abilitato and siweb are 'S'/'N'.
CREATE SCHEMA IF NOT EXISTS alteaweb;
CREATE TABLE alteaweb.ordiniweb (
	codice varchar(50) NOT NULL,
	agente varchar(50) NOT NULL,
	dataordine date,
	login varchar(255),
	cliente varchar(50),
	destinatario varchar(50),
	divisa varchar(10),
	note1 varchar(255),
	note2 varchar(255),
	todo integer,
	evaso varchar(1),
	PRIMARY KEY (codice, agente)
);
CREATE TABLE alteaweb.dettaglioordiniweb (
	codice varchar(50) NOT NULL,
	agente varchar(50) NOT NULL,
	settore varchar(50),
	modello varchar(50),
	disegno varchar(50),
	articolo varchar(50),
	variante varchar(50),
	taglia varchar(50),
	quantita varchar(20),
	prezzo varchar(20),
	posizione integer
);
CREATE TABLE alteaweb.clienti (
	codice varchar(50) NOT NULL,
	descrizione varchar(255),
	agente varchar(50),
	indirizzo varchar(255),
	citta varchar(255),
	provincia varchar(50),
	email varchar(255)
);
CREATE TABLE alteaweb.agenti (
	codice varchar(50) PRIMARY KEY,
	descrizione varchar(255),
	nazione varchar(100)
);
CREATE TABLE alteaweb.destinatari (
	codice varchar(50) NOT NULL,
	agente varchar(50) NOT NULL,
	descrizione varchar(255)
);
CREATE TABLE alteaweb.users (
	cliente varchar(50),
	login varchar(255) PRIMARY KEY,
	password varchar(255),
	username varchar(255),
	email varchar(255),
	todo integer
);
CREATE TABLE alteaweb.specialusers (
	login varchar(255) PRIMARY KEY
);
CREATE TABLE alteaweb.disegni_descrizione (
	disegno varchar(50) PRIMARY KEY,
	descrizione varchar(255),
	descrizioneweb varchar(255),
	descrizione_commerciale varchar(255)
);
CREATE TABLE alteaweb.disegni_immagini (
	disegno varchar(50) NOT NULL,
	variante varchar(50) NOT NULL,
	abilitato varchar(1),
	PRIMARY KEY (disegno, variante)
);
CREATE TABLE alteaweb.disegni_disponibilita (
	disegno varchar(50) NOT NULL,
	variante varchar(50) NOT NULL,
	taglia varchar(50) NOT NULL,
	disponibilita integer,
	disponibilita2 integer
);
CREATE TABLE alteaweb.colori (
	codice varchar(50) PRIMARY KEY,
	descrizione varchar(255)
);
CREATE TABLE alteaweb.varianti_colore (
	disegno varchar(50) NOT NULL,
	variante varchar(50) NOT NULL,
	colore varchar(50),
	coloreweb varchar(50),
	PRIMARY KEY (disegno, variante)
);
CREATE TABLE alteaweb.articoli (
	codice varchar(50) PRIMARY KEY,
	descrizione varchar(255),
	siweb varchar(1)
);
-- inserted positionally: (codice, descrizione) and (superarticolo, articolo)
CREATE TABLE alteaweb.superarticoli (
	codice varchar(4) PRIMARY KEY,
	descrizione varchar(255)
);
CREATE TABLE alteaweb.superarticoli_articoli (
	superarticolo varchar(4) NOT NULL,
	articolo varchar(50) NOT NULL,
	PRIMARY KEY (superarticolo, articolo)
);
-- The site builder's settings (data source "sitebuilder": schema sitebuilder of this database); the
-- row (1, 'ilpronto.open') says whether the shop's portal is open ('true'/'false')
CREATE SCHEMA IF NOT EXISTS sitebuilder;
CREATE TABLE sitebuilder.sitesettings (
	idsite integer NOT NULL,
	name varchar(255) NOT NULL,
	value varchar(255),
	PRIMARY KEY (idsite, name)
);
-- end ilpronto

-- integra
-- integra.IntegraService keeps no tables of its own: the toolbar entries of a user are rows of
-- service_settings (service 'integra', idsetting 'toolbar.<node id>', value '<id>,<text>,<link>'),
-- the address of the Integra web application is the domain setting integra.ip
-- end integra

-- meetings
-- The rooms of the meetings server (data source "meetings", which webtop.properties points at
-- schema meetings of this database), as meetings.MeetingsService lists them: deleted is
-- 'true'/'false'
CREATE SCHEMA IF NOT EXISTS meetings;
CREATE TABLE meetings.rooms (
	rooms_id integer PRIMARY KEY,
	name varchar(255) NOT NULL,
	deleted varchar(5) NOT NULL DEFAULT 'false'
);
-- end meetings

-- sitebuilder (sb)
-- The sites of sitebuilder.SiteBuilderService (data source "sb", which webtop.properties points at
-- schema sitebuilder of this database, the schema of IlPronto's "sitebuilder"): contentvfsbase is the
-- commons-vfs 1.x URL of a site's image folder, contenturlbase the public URL of the same folder.
-- A site's home page is its page of idparent 0 named 'home'; the others hang from it by idparent.
CREATE SCHEMA IF NOT EXISTS sitebuilder;
CREATE TABLE sitebuilder.sites (
	idsite integer PRIMARY KEY,
	description varchar(255),
	contenturlbase varchar(255),
	contentvfsbase varchar(255)
);
CREATE TABLE sitebuilder.templates (
	idsite integer NOT NULL,
	idlanguage varchar(10) NOT NULL,
	templatename varchar(255) NOT NULL,
	htmldata text,
	PRIMARY KEY (idsite, idlanguage, templatename)
);
CREATE TABLE sitebuilder.pages (
	idpage integer PRIMARY KEY,
	idsite integer NOT NULL,
	idlanguage varchar(10) NOT NULL,
	idparent integer NOT NULL,
	pagename varchar(255) NOT NULL,
	htmldata text
);
-- end sitebuilder (sb)

-- drm: the tables of the drm and drm_timetable packages (007 drm/*, drm_timetable/reports/*).
-- Flags the code compares with 'true'/'Y' are text; status 'D' marks a deleted row, 'C' a closed
-- one. Requests (drm_requests) come from a report, visit, expense note, generic document, work
-- order or visit registration (the from* column that is set) or stand alone; their documents are
-- large objects (drm_documents.file, lo_export into the main setting drm.tmpdir, a folder both the
-- database server and the program reach). The link tables tie documents to their owner; an owner
-- id below 0 is a temporary link of an item being edited.
CREATE TABLE drm_requests (
	request_id bigint PRIMARY KEY,
	request_date timestamp,
	description text,
	fulldescription text,
	customer_id varchar(100),
	contact_id bigint,
	assign_to varchar(255),
	status varchar(1),
	fromreport bigint,
	fromvisit bigint,
	fromexpense bigint,
	fromgenericdocuments bigint,
	fromworkorder bigint,
	fromregister_visit bigint
);
CREATE TABLE drm_documents (
	document_id bigint PRIMARY KEY,
	request_id bigint,
	filename text,
	revision timestamp,
	file oid
);
CREATE TABLE drm_documents_link (request_id bigint, document_id bigint, login varchar(255), iddomain varchar(100));
CREATE TABLE drm_generic_documents_link (generic_document_id bigint, document_id bigint, login varchar(255), iddomain varchar(100));
CREATE TABLE drm_generic_documents_attachments_link (generic_document_id bigint, document_id bigint, login varchar(255), iddomain varchar(100));
CREATE TABLE drm_report_visit_adddocuments_link (visit_id bigint, document_id bigint, login varchar(255), iddomain varchar(100));
CREATE TABLE drm_workorder_adddocuments_link (workorder_id bigint, document_id bigint, login varchar(255), iddomain varchar(100));
CREATE TABLE drm_report_adddocuments_link (report_id bigint, document_id bigint, login varchar(255), iddomain varchar(100));
CREATE TABLE drm_expense_note_row_documents_link (expense_id bigint, document_id bigint, login varchar(255), iddomain varchar(100));
CREATE TABLE drm_expense_note_adddocuments_link (expense_id bigint, document_id bigint, login varchar(255), iddomain varchar(100));
-- the documents a request can come from (closed with status 'C' when its workflow closes it)
CREATE TABLE drm_report (
	report_id bigint PRIMARY KEY,
	customer_id varchar(100),
	reference text,
	note text,
	customer_stat_id varchar(100),
	description text,
	date_from date,
	date_to date,
	total numeric,
	year integer,
	trasfert_tariff text,
	trasfert text,
	signature text,
	days numeric,
	confirm text,
	invoice text,
	report_seq text,
	company_id varchar(100),
	login varchar(255),
	ddt text,
	assistance text,
	dateddt date,
	status varchar(1)
);
CREATE TABLE drm_report_visit (visit_id bigint PRIMARY KEY, status varchar(1));
CREATE TABLE drm_expense_note (expense_id bigint PRIMARY KEY, status varchar(1));
CREATE TABLE drm_generic_documents (generic_document_id bigint PRIMARY KEY, status varchar(1));
-- the actions of a visit and the contacts met (actions_id -1: met at the visit itself)
CREATE TABLE drm_report_visit_actions (
	actions_id bigint PRIMARY KEY,
	visit_id bigint,
	date_visit_actions date,
	actions text,
	h_from_actions varchar(5),
	h_to_actions varchar(5),
	location_actions text,
	performed_by varchar(255),
	status varchar(1),
	description text,
	causal_id bigint,
	activity_id varchar(100),
	revision timestamp
);
CREATE TABLE drm_report_visit_interlocutor (visit_id bigint, actions_id bigint, idcontact bigint);
-- workflows: a request's current task (drm_workflow_tasks_status, 'end' when over); a task's action
-- is M (mail the members of its groups), T (mail the request's contact), S (mail the assignee),
-- C (close the request and its document) or N; the links lead from a task by an answer to the next
CREATE TABLE drm_workflow_tasks (
	workflow_id varchar(100) NOT NULL,
	task_id varchar(100) NOT NULL,
	iddomain varchar(100) NOT NULL,
	task_seq_id bigint,
	description text,
	action varchar(1) DEFAULT 'N',
	PRIMARY KEY (workflow_id, task_id, iddomain)
);
CREATE TABLE drm_workflow_links (
	link_id bigint,
	workflow_id varchar(100),
	task_id varchar(100),
	iddomain varchar(100),
	answers_id varchar(100),
	task_seq_id bigint,
	link_to varchar(100)
);
CREATE TABLE drm_workflow_tasks_status (workflow_id varchar(100), request_id bigint, task_id varchar(100), iddomain varchar(100));
CREATE TABLE drm_workflow_tasks_groups (task_seq_id bigint, group_id integer);
CREATE TABLE drm_workflow_answers (
	answers_id varchar(100) NOT NULL,
	description text,
	iddomain varchar(100) NOT NULL,
	PRIMARY KEY (answers_id, iddomain)
);
-- groups (type 14 supervisors, matched with supervisor = login; 15 administrators), the programs
-- they may use, tracking profiles and folders
CREATE TABLE drm_groups (group_id integer PRIMARY KEY, type integer, supervisor varchar(255));
CREATE TABLE drm_groups_users (group_id integer, login varchar(255), iddomain varchar(100));
CREATE TABLE drm_enable_programs (program_id varchar(100), read_only text, parent_id varchar(100), group_id integer, iddomain varchar(100));
CREATE TABLE drm_profiles (profile_id integer PRIMARY KEY, profile text, default_profile text, notvisible_profile text, iddomain varchar(100));
CREATE TABLE drm_profile_groups (profile_id integer, group_id integer);
CREATE TABLE drm_folders (folder_id integer PRIMARY KEY, description text, longdescription text, expired text, status varchar(1), iddomain varchar(100));
CREATE TABLE drm_folders_groups (folder_id integer, group_id integer);
CREATE TABLE drm_status (status_id varchar(10), description text, iddomain varchar(100));
-- integration flags ('true'/'false') of each kind of document, one row per domain
CREATE TABLE drm_generic_documents_settings (iddomain varchar(100) PRIMARY KEY, integrate_tracking text, integrate_mail text, integrate_cloud text, integrate_calendar text, integrate_task text, all_visible text);
CREATE TABLE drm_report_visit_settings (iddomain varchar(100) PRIMARY KEY, integrate_tracking text, integrate_mail text, integrate_cloud text, integrate_calendar text, integrate_task text, all_visible text);
CREATE TABLE drm_expense_note_settings (iddomain varchar(100) PRIMARY KEY, integrate_tracking text, integrate_mail text, integrate_cloud text, integrate_calendar text, integrate_task text, all_visible text);
CREATE TABLE drm_report_int_settings (iddomain varchar(100) PRIMARY KEY, integrate_tracking text, integrate_mail text, integrate_cloud text, integrate_calendar text, integrate_task text, all_visible text);
CREATE TABLE drm_workorder_settings (iddomain varchar(100) PRIMARY KEY, integrate_tracking text, integrate_mail text, integrate_cloud text, integrate_calendar text, integrate_task text, all_visible text);
CREATE TABLE drm_requests_settings (iddomain varchar(100) PRIMARY KEY, integrate_tracking text, integrate_mail text, integrate_cloud text, integrate_calendar text, integrate_task text, all_visible text);
CREATE TABLE drm_timetable_settings (iddomain varchar(100) PRIMARY KEY, integrate_tracking text, integrate_mail text, integrate_cloud text, integrate_calendar text, integrate_task text, all_visible text);
CREATE TABLE drm_register_visit_settings (iddomain varchar(100) PRIMARY KEY, integrate_tracking text, integrate_mail text, integrate_cloud text, integrate_calendar text, integrate_task text, all_visible text);
-- holiday (H), permit (P) and overtime (E) requests: status O open, C closed or a drm_status code;
-- approved 'true'/'false'; request_cancel R asked, C confirmed, N refused; their attachments
CREATE SEQUENCE seq_drm_timetable_requests_holiday;
CREATE TABLE drm_timetable_requests_holiday (
	holiday_id bigint PRIMARY KEY,
	iddomain varchar(100),
	login varchar(255),
	type varchar(1),
	responsible varchar(255),
	email_responsible varchar(255),
	date_from date,
	date_to date,
	h_from varchar(5),
	h_to varchar(5),
	status varchar(10),
	approved text,
	date_request timestamp,
	note text,
	request_cancel varchar(1),
	event_id bigint
);
CREATE SEQUENCE seq_drm_timetable_requests_holiday_adddocuments;
CREATE TABLE drm_timetable_requests_holiday_adddocuments (
	holiday_document_id bigint PRIMARY KEY,
	holiday_id bigint,
	filename text,
	file oid,
	revision timestamp
);
CREATE TABLE drm_responsible (login_responsible varchar(255), iddomain varchar(100), status varchar(1));
CREATE TABLE drm_timetable_user_hours (login varchar(255), iddomain varchar(100));
CREATE TABLE drm_user_register (login varchar(255), iddomain varchar(100));
-- the timetable report: movements imported from the events (RA reports, CO activities, CH calls),
-- the day-by-day sheet being built and the finished one (inserted positionally), the residue of
-- hours carried from month to month and the holidays of the year
CREATE TABLE drm_timetable_movements (
	type_movement varchar(2),
	user_id varchar(255),
	date_from timestamp,
	date_to timestamp,
	duration time,
	description text,
	reference text,
	state text,
	category text,
	n_report text,
	username text
);
CREATE TABLE drm_timetable_attendancesheet_temp (
	user_id varchar(255),
	group_id integer,
	day varchar(16),
	h_work double precision,
	h_permits double precision,
	h_extra_1 double precision,
	h_extra_2 double precision,
	h_extra_3 double precision,
	h_holidays double precision,
	h_disease double precision,
	h_total double precision,
	no_load integer,
	h_reports double precision,
	username text
);
CREATE TABLE drm_timetable_attendancesheet (
	user_id varchar(255),
	group_id integer,
	day varchar(16),
	h_work double precision,
	h_permits double precision,
	h_extra_1 double precision,
	h_extra_2 double precision,
	h_extra_3 double precision,
	h_holidays double precision,
	h_disease double precision,
	h_total double precision,
	no_load integer,
	h_reports double precision,
	h_work_tot double precision,
	h_work_h double precision,
	h_work_min double precision,
	h_permits_tot double precision,
	h_permits_h double precision,
	h_permits_min double precision,
	h_extra_1_tot double precision,
	h_extra_2_tot double precision,
	h_extra_2_h double precision,
	h_extra_2_min double precision,
	h_extra_3_tot double precision,
	h_extra_3_h double precision,
	h_extra_3_min double precision,
	h_holidays_tot double precision,
	h_holidays_h double precision,
	h_holidays_min double precision,
	h_disease_tot double precision,
	h_disease_h double precision,
	h_disease_min double precision,
	h_total_tot double precision,
	h_total_h double precision,
	h_total_min double precision,
	h_reports_tot double precision,
	h_reports_h double precision,
	h_reports_min double precision,
	username text
);
CREATE TABLE drm_residue (user_id varchar(255), month integer, year integer, residue double precision);
CREATE TABLE drm_timetable_festivity (day integer, month integer, description text);
-- the contacts drm invites and mails (cemail, else hemail/oemail)
CREATE TABLE contacts (
	idcontact bigint PRIMARY KEY,
	firstname varchar(255),
	lastname varchar(255),
	cemail varchar(255),
	hemail varchar(255),
	oemail varchar(255),
	searchfield text,
	iddomain varchar(100),
	status varchar(1)
);
-- the calendar rows drm writes: events (the table of the timetable block; "IF NOT EXISTS" because
-- the calendar's block adds some of the same columns), the guests of an event (mailflag
-- 'true'/'false'; answare none, accepted, refused or attempt) and the users' calendars
ALTER TABLE events ADD COLUMN IF NOT EXISTS description text;
ALTER TABLE events ADD COLUMN IF NOT EXISTS share_with text;
ALTER TABLE events ADD COLUMN IF NOT EXISTS activity_id varchar(100);
ALTER TABLE events ADD COLUMN IF NOT EXISTS activity_flag text;
ALTER TABLE events ADD COLUMN IF NOT EXISTS category_id varchar(100);
ALTER TABLE events ADD COLUMN IF NOT EXISTS customer_id varchar(100);
ALTER TABLE events ADD COLUMN IF NOT EXISTS statistic_id varchar(100);
ALTER TABLE events ADD COLUMN IF NOT EXISTS report_id varchar(255);
ALTER TABLE events ADD COLUMN IF NOT EXISTS private varchar(5);
ALTER TABLE events ADD COLUMN IF NOT EXISTS allday varchar(5);
ALTER TABLE events ADD COLUMN IF NOT EXISTS calendar varchar(255);
ALTER TABLE events ADD COLUMN IF NOT EXISTS uid_planning varchar(255);
ALTER TABLE events ADD COLUMN IF NOT EXISTS busy varchar(5);
ALTER TABLE events ADD COLUMN IF NOT EXISTS timezone varchar(100);
ALTER TABLE events ADD COLUMN IF NOT EXISTS revision timestamp;
ALTER TABLE events ADD COLUMN IF NOT EXISTS recurr_id bigint;
ALTER TABLE events ADD COLUMN IF NOT EXISTS reminder integer;
ALTER TABLE events ADD COLUMN IF NOT EXISTS task_id bigint;
ALTER TABLE events ADD COLUMN IF NOT EXISTS visit_id bigint;
ALTER TABLE events ADD COLUMN IF NOT EXISTS actions_id bigint;
ALTER TABLE events ADD COLUMN IF NOT EXISTS causal_id bigint;
CREATE TABLE planning_events (event_id bigint, mailflag text, email varchar(255), recipienttype varchar(1), answare varchar(20));
CREATE SEQUENCE IF NOT EXISTS seq_calendars;
CREATE TABLE calendars (
	id bigint PRIMARY KEY,
	user_calendar varchar(255),
	calendar varchar(255),
	description text,
	color varchar(20),
	iddomain varchar(100),
	checked boolean,
	private text,
	busy text,
	"default" text,
	sync text
);
-- end drm

-- calendar
-- The calendar's columns of the events table (created in the timetable block), as
-- calendar.CalendarServiceGeneral reads them: reminder is the minutes before the start, reminder_flag
-- the day the reminder of a recurring event was last mailed; allday, busy, private are 'true'/'false';
-- report_id holds the place; an event with a timezone has its times in GMT
ALTER TABLE events ADD COLUMN IF NOT EXISTS private varchar(5);
ALTER TABLE events ADD COLUMN IF NOT EXISTS recurr_id bigint;
ALTER TABLE events ADD COLUMN IF NOT EXISTS reminder integer;
ALTER TABLE events ADD COLUMN IF NOT EXISTS description text;
ALTER TABLE events ADD COLUMN IF NOT EXISTS allday varchar(5);
ALTER TABLE events ADD COLUMN IF NOT EXISTS calendar varchar(255);
ALTER TABLE events ADD COLUMN IF NOT EXISTS uid_planning varchar(255);
ALTER TABLE events ADD COLUMN IF NOT EXISTS busy varchar(5);
ALTER TABLE events ADD COLUMN IF NOT EXISTS reminder_flag date;
ALTER TABLE events ADD COLUMN IF NOT EXISTS timezone varchar(100);
ALTER TABLE events ADD COLUMN IF NOT EXISTS task_id bigint;
ALTER TABLE events ADD COLUMN IF NOT EXISTS report_id varchar(255);
-- Recurrence of an event: recurr_type D daily (every dayly_freq days), F working days, W weekly
-- (every weekly_freq weeks on the days weekly_day1 Monday .. weekly_day7 Sunday, 'true'/'false'),
-- M monthly (day monthly_day, 32 the last, every monthly_month months), Y yearly (yearly_day of
-- yearly_month); from start_date until until_date, or repeat times
CREATE TABLE recurrences (
	recurr_id bigint PRIMARY KEY,
	recurr_type varchar(1),
	permanent varchar(5),
	repeat integer,
	dayly_freq integer,
	weekly_freq integer,
	weekly_day1 varchar(5),
	weekly_day2 varchar(5),
	weekly_day3 varchar(5),
	weekly_day4 varchar(5),
	weekly_day5 varchar(5),
	weekly_day6 varchar(5),
	weekly_day7 varchar(5),
	monthly_day integer,
	monthly_month integer,
	yearly_day integer,
	yearly_month integer,
	start_date date,
	until_date date
);
-- The occurrences removed from a recurrence
CREATE TABLE recurrences_broken (
	event_id bigint NOT NULL,
	recurr_id bigint NOT NULL,
	event_date date NOT NULL
);
-- Alerts of the users: a 'reminder' of the event alert_id is mailed to alert_to once alert_time
-- (GMT) has passed, and then deleted
CREATE TABLE alert (
	alert_id bigint NOT NULL,
	text text,
	alert_time timestamp,
	alert_iddomain varchar(100),
	alert_to varchar(255),
	alert_type varchar(50)
);
-- end calendar

-- tasks
-- Workflow requests mailed by tasks.TasksServiceGeneral: answer 'C' accepted; completed and deleted
-- 'true'; a warning is mailed (pre_allerted) within tasks.workflow-pre-allert-days of date_delivery,
-- the expiry mail (allerted) from date_delivery on
CREATE TABLE mail_workflow_requests (
	id integer PRIMARY KEY,
	iddomain varchar(100),
	login varchar(255),
	subject varchar(255),
	delegate_to varchar(255),
	request_from varchar(255),
	answer varchar(1),
	completed varchar(5),
	deleted varchar(5),
	pre_allerted boolean NOT NULL DEFAULT FALSE,
	allerted boolean NOT NULL DEFAULT FALSE,
	date_delivery timestamp
);
-- The users a request's expiry is also mailed to: mode ND (delegated), NT (not delegated),
-- NF (from the requester)
CREATE TABLE mail_workflow_users (
	iddomain varchar(100) NOT NULL,
	login varchar(255) NOT NULL,
	mode varchar(2) NOT NULL
);
-- end tasks
