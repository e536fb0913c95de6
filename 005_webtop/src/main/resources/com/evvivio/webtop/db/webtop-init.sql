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

-- ACL tables (003 acl/acl.sql, loaded by DatabaseAclManager): principals starts with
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
